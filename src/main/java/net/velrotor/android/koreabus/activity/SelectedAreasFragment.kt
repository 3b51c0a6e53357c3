/*
 * Shows the currently selected areas as a row of small rounded buttons in a scroll view, and lets
 * a tap deselect an area through Configuration. updateState rebuilds the row when the view is
 * created, when either public property changes, and when Configuration reports a change to the
 * selected area codes. Buttons are reused by position: addOrUpdateButton relabels or creates them,
 * removeButtonsAfter drops the extra ones, and setButtonsLayout reassigns margins after every
 * change.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentSelectedAreasBinding
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.Configuration.Key
import net.velrotor.android.koreabus.manager.Configuration.Observer
import net.velrotor.android.koreabus.utility.asResIdToDimensionPixelSize
import net.velrotor.android.koreabus.utility.removeFromParent
import net.velrotor.android.koreabus.utility.smoothScrollToEnd
import net.velrotor.kotlin.koreabus.model.Area

class SelectedAreasFragment : Fragment() {
    private var _binding: FragmentSelectedAreasBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so code that may run then checks
     * _binding first, as updateState does.
     */
    private val binding get() = _binding!!

    private var buttonsInitialized = false

    /**
     * When set, this overrides the configured selection so exactly one button, for Area.from of
     * this code, is shown; null goes back to the configured areas.
     */
    var instantSelectedAreaCode: Int? = null
        set(value) {
            field = value
            updateState()
        }

    /**
     * Every button's listener reads this at click time, so changing it also affects buttons
     * already shown.
     */
    var isButtonToDeselect = true
        set(value) {
            field = value
            updateState()
        }

    private val selectedAreaObserver = object : Observer {
        override fun configurationChanged(key: Key) {
            when (key) {
                Key.SELECTED_AREA_CODES -> updateState()
                else -> {}
            }
        }
    }

    private val buttons = mutableListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered for the fragment's whole life rather than the view's, so notifications can
        // arrive while no view exists; updateState ignores those.
        Configuration.addObserver(Key.SELECTED_AREA_CODES, selectedAreaObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSelectedAreasBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateState()
    }

    override fun onDestroy() {
        super.onDestroy()

        Configuration.removeObserver(observer = selectedAreaObserver)
    }

    private fun addOrUpdateButton(index: Int, area: Area) {
        val button = buttons.getOrNull(index)
                ?: Button(context, null, 0, R.style.Theme_KoreaBus_Rounded_Small_Yellow)

        button.text = area.tinyName
        // Replaced on every update so the listener deselects the area now shown at this position,
        // not an earlier one.
        button.setOnClickListener {
            if (isButtonToDeselect) {
                Configuration.deselectArea(area)
            }
        }

        // Buttons not yet in the current container are attached; reused ones keep their place in it.
        if (button.parent != binding.containerLayout) {
            button.removeFromParent()
            binding.containerLayout.addView(button)
        }
        if (!buttons.contains(button)) {
            buttons.add(button)
        }

        setButtonsLayout()
    }

    private fun removeButtonsAfter(index: Int) {
        if (buttons.size <= index) {
            return
        }

        // For example, with 3 buttons and index 1, the buttons at positions 1 and 2 are detached
        // from the layout and dropped from the list.
        val buttonsToBeRemoved = buttons.subList(index, buttons.size)
        buttonsToBeRemoved.forEach {
            it.removeFromParent()
        }
        buttons.removeAll(buttonsToBeRemoved)

        setButtonsLayout()
    }

    private fun setButtonsLayout() {
        val padding = R.dimen.defaultPadding.asResIdToDimensionPixelSize()
        val spacing = R.dimen.defaultSpacing.asResIdToDimensionPixelSize()

        buttons.forEachIndexed { index, button ->
            val buttonParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                R.dimen.roundHeightSmall.asResIdToDimensionPixelSize(),
            )
            buttonParams.topMargin = padding
            buttonParams.bottomMargin = padding
            buttonParams.marginStart = spacing
            // Only the last button gets a trailing margin, and because this runs after every add
            // or remove, a button that stops being last loses it; with 2 buttons, index 0 ends
            // with 0 and index 1 with padding.
            buttonParams.marginEnd = when (index) {
                buttons.lastIndex -> padding
                else -> 0
            }
            button.layoutParams = buttonParams
        }
    }

    private fun updateState() {
        if (_binding == null) return
        val buttonsBeforeUpdate = buttons.size
        // An instant code wins; otherwise the configured areas are used, and an empty selection
        // shows a single Area.ALL button.
        val selectedAreas = instantSelectedAreaCode
            ?.let { listOf(Area.from(it)) }
            ?: Configuration.getSelectedAreas()
                .ifEmpty { listOf(Area.ALL) }

        selectedAreas.forEachIndexed { index, area ->
            addOrUpdateButton(index, area)
        }

        removeButtonsAfter(selectedAreas.size)

        // Scrolls to reveal new buttons only when the count grew after the first fill; going from
        // 2 to 3 areas scrolls, but the initial population does not.
        if (buttons.size > buttonsBeforeUpdate && buttonsInitialized) {
            binding.scrollView.smoothScrollToEnd()
        }

        buttonsInitialized = true
    }
}
