/*
 * Shows an icon and a message for one chosen preset, and can hide the layout's background. Setting
 * either public property calls updateState, which applies the state to the views only while they
 * exist. Values set before the view is created are kept in their fields and applied by the
 * updateState call in onViewCreated. The layout's original background is saved once per view so
 * that it can be removed and restored.
 */
package net.velrotor.android.koreabus.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentPlaceholderBinding
import net.velrotor.android.koreabus.KoreaBusApplication

class PlaceholderFragment : Fragment() {

    /**
     * A null preset clears both the message and the image.
     */
    var preset: Preset? = null
        set(newValue) {
            field = newValue
            updateState()
        }

    /**
     * Each constant is a single shared instance, so argument keeps whatever value was last set on
     * it until it is set again. Only NO_FILTERED_BOOKMARK_ITEM reads argument.
     */
    enum class Preset(var argument: String? = null) {
        WELCOME,
        WELCOME_SEARCH_INFO,
        WELCOME_MAP_INFO,
        NO_HISTORY,
        NO_BOOKMARK_ITEM,
        NO_FILTERED_BOOKMARK_ITEM,
        NO_SEARCH_RESULT,
        SEARCH_INFO,
        ERROR_ROUTES_OF_BUS_STOP,
        ERROR_BUS_STOPS_OF_ROUTE,
        ERROR_INFO_OF_ROUTE,
        NO_BUS_STOPS_IN_MAP,
        LOCATION_UPDATING
        ;

        /**
         * Recomputed from the application context on every read, so it follows the current string
         * resources.
         */
        val text: String get() {
            return when (this) {
                WELCOME -> KoreaBusApplication.context.getString(R.string.welcome)
                WELCOME_SEARCH_INFO -> KoreaBusApplication.context.getString(R.string.welcome_search_info)
                WELCOME_MAP_INFO -> KoreaBusApplication.context.getString(R.string.welcome_map_info)
                NO_HISTORY -> KoreaBusApplication.context.getString(R.string.no_history)
                NO_BOOKMARK_ITEM -> KoreaBusApplication.context.getString(R.string.no_bookmark)
                // A null argument is passed to the format as an empty string.
                NO_FILTERED_BOOKMARK_ITEM -> KoreaBusApplication.context.getString(R.string.no_filtered_bookmark_item_format, this.argument ?: "")
                NO_SEARCH_RESULT -> KoreaBusApplication.context.getString(R.string.no_search_result)
                SEARCH_INFO -> KoreaBusApplication.context.getString(R.string.search_info)
                ERROR_ROUTES_OF_BUS_STOP -> KoreaBusApplication.context.getString(R.string.error_load_routes_of_bus_stop)
                ERROR_BUS_STOPS_OF_ROUTE -> KoreaBusApplication.context.getString(R.string.error_load_bus_stops_of_route)
                ERROR_INFO_OF_ROUTE -> KoreaBusApplication.context.getString(R.string.error_load_info_of_route)
                NO_BUS_STOPS_IN_MAP -> KoreaBusApplication.context.getString(R.string.no_bus_stops_in_map)
                LOCATION_UPDATING -> KoreaBusApplication.context.getString(R.string.location_updating)
            }
        }

        val imageResID: Int get() {
            return when (this) {
                WELCOME -> R.drawable.icon_simple
                WELCOME_SEARCH_INFO -> R.drawable.outline_search_24
                WELCOME_MAP_INFO -> R.drawable.baseline_map_24
                NO_HISTORY -> R.drawable.ic_error_outline_black_100dp
                NO_BOOKMARK_ITEM -> R.drawable.ic_error_outline_black_100dp
                NO_FILTERED_BOOKMARK_ITEM -> R.drawable.ic_error_outline_black_100dp
                NO_SEARCH_RESULT -> R.drawable.ic_error_outline_black_100dp
                SEARCH_INFO -> R.drawable.ic_help_outline_black_100dp
                ERROR_ROUTES_OF_BUS_STOP -> R.drawable.ic_error_outline_black_100dp
                ERROR_BUS_STOPS_OF_ROUTE -> R.drawable.ic_error_outline_black_100dp
                ERROR_INFO_OF_ROUTE -> R.drawable.ic_error_outline_black_100dp
                NO_BUS_STOPS_IN_MAP -> R.drawable.ic_error_outline_black_100dp
                LOCATION_UPDATING -> R.drawable.ic_my_location_black_18dp
            }
        }
    }

    /**
     * When false, updateState sets the background to null without discarding the saved drawable.
     */
    var isBackgroundVisible = true
        set(newValue) {
            field = newValue
            updateState()
        }

    private var _binding: FragmentPlaceholderBinding? = null

    /**
     * Throws if read outside the span between onCreateView and onDestroyView, so callers must
     * check _binding first.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPlaceholderBinding.inflate(inflater, container, false)
        val root = binding.root
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here makes later setter calls skip view updates until a new view is
        // created.
        _binding = null
    }

    private var backgroundDrawable: Drawable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be read before updateState runs, because updateState may set the background to null
        // and the original would then be lost.
        backgroundDrawable = binding.backgroundLayout.background
        updateState()
    }

    private fun updateState() {
        // Without a view the state is applied later in onViewCreated
        if (_binding == null) return
        // The text can be null here, which clears the TextView.
        binding.messageTextView.text = this.preset?.text
        if (this.preset != null) {
            binding.imageView.setImageResource(this.preset!!.imageResID)
        } else {
            binding.imageView.setImageDrawable(null)
        }
        // Assigning the saved drawable again restores the original background after an earlier
        // false value.
        binding.backgroundLayout.background = if (isBackgroundVisible) backgroundDrawable else null
    }
}
