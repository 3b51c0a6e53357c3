/*
 * Fragment that shows exactly one of three states: a loading child fragment, a placeholder child
 * fragment or an info text view. The loading, infoText and loadingMessageText setters each store
 * their value and then call updateState, which picks the state. Child fragments are looked up in
 * onViewCreated, and the binding exists only between onCreateView and onDestroyView.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.velrotor.android.incheonBus.databinding.FragmentInfoTextBinding
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.isVisible
import net.velrotor.android.koreabus.utility.setVisible

class InfoTextFragment : SuperFragment() {

    private var _binding: FragmentInfoTextBinding? = null
    /**
     * Throws outside the created view's lifetime, and infoText reads and writes go through it.
     */
    private val binding get() = _binding!!

    private lateinit var loadingFragment: LoadingFragment
    private lateinit var placeholderFragment: PlaceholderFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentInfoTextBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingFragment = childFragmentByTag("loadingFragment") as LoadingFragment
        placeholderFragment = childFragmentByTag("placeholderFragment") as PlaceholderFragment
        placeholderFragment.isBackgroundVisible = false
    }

    var loading: Boolean = false
        set(value) {
            field = value
            updateState()
        }

    var infoText: CharSequence
        get() = binding.infoTextView.text
        set(value) {
            binding.infoTextView.text = value
            updateState()
        }

    override fun updateState() {
        // Before onViewCreated, the lateinit child fragments and the binding cannot be touched, so
        // nothing is changed yet.
        if (!isViewCreated) return

        loadingFragment.setVisible(loading)
        // Loading hides both the text and the placeholder. Otherwise the placeholder shows only
        // when the text is empty.
        if (loading) {
            placeholderFragment.setVisible(false)
            binding.infoTextView.isVisible = false
        } else {
            placeholderFragment.setVisible(infoText.isEmpty())
            binding.infoTextView.isVisible = infoText.isNotEmpty()
        }
    }

    var loadingMessageText: CharSequence
        get() = loadingFragment.messageText
        set(value) {
            loadingFragment.messageText = value
            updateState()
        }

    /**
     * This setter does not call updateState; it only changes the placeholder's preset.
     */
    var placeholderPreset: PlaceholderFragment.Preset?
        get() = placeholderFragment.preset
        set(value) { placeholderFragment.preset = value }
}
