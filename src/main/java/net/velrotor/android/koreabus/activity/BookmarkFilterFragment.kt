/*
 * Shows a button labelled with the current bookmark filter type and lets the user pick another
 * type from a single-choice dialog. A pick is saved to shared preferences under
 * SELECTED_BOOKMARK_FILTER_TYPE, and then Configuration observers are notified. The fragment
 * registers its own observer in onCreate and removes it in onDestroy, so the label also refreshes
 * when the setting changes elsewhere. The binding exists only between onCreateView and
 * onDestroyView.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.databinding.FragmentBookmarkFilterBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.BookmarkFilterType
import net.velrotor.android.koreabus.manager.Configuration

class BookmarkFilterFragment : SuperFragment() {
    /**
     * Cleared in onDestroyView; the binding getter throws if it is read while no view exists.
     */
    private var _binding: FragmentBookmarkFilterBinding? = null
    private val binding: FragmentBookmarkFilterBinding
        get() = _binding!!

    /**
     * The observer lives as long as the fragment, which outlasts its view, so the _binding check
     * keeps updateState off a destroyed view.
     */
    private val bookmarkFilterTypeObserver = object : Configuration.Observer {
        override fun configurationChanged(key: Configuration.Key) {
            if (key == Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE && _binding != null) {
                updateState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Configuration.addObserver(Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE, bookmarkFilterTypeObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentBookmarkFilterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.filterButton.setOnClickListener {
            showFilterTypeDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Configuration.removeObserver(observer = bookmarkFilterTypeObserver)
    }

    private fun showFilterTypeDialog() {
        // Returns without a dialog once the fragment is detached.
        val context = context ?: return

        AlertDialog.Builder(context).apply {
            // The current index is preselected, and tapping any entry applies it at once, without
            // a confirm button.
            setSingleChoiceItems(BookmarkFilterType.strings, BookmarkFilterType.selectedIndex) { di, i ->
                val type = BookmarkFilterType.types[i]
                val key = Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE
                val editor = KoreaBusApplication.instance
                    .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                    .edit()
                // The preference is written before the notification so observers read the new
                // code; our own observer then refreshes the label too.
                editor.putInt(key.string, type.code)
                editor.apply()
                Configuration.notifyConfigurationChanged(key)

                updateState()
                di.dismiss()
            }
            // Cancel only closes the dialog, leaving the stored type unchanged.
            setNeutralButton(android.R.string.cancel, null)
        }.show()
    }

    override fun updateState() {
        binding.filterButton.text = BookmarkFilterType.selectedType.title
    }
}
