/*
 * Shows a checkable, keyword-filterable list of areas and a button that locates the device and
 * adds the areas found there. The chosen areas live in `Configuration.selectedAreaCodes`: the
 * adapter's `checkedAreas` setter writes them, and a `Configuration` observer reads them back into
 * the adapter. Typing filters and ranks the list through `searchArea`. Every adapter refresh calls
 * `updateState`, which shows the placeholder only while the list is empty. Both observers
 * registered in `onCreate` are removed in `onDestroy`.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng

import java.io.IOException
import java.util.Locale

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ActivityAreaSelectBinding
import net.velrotor.android.incheonBus.databinding.ViewAreaItemBinding
import net.velrotor.android.koreabus.manager.AreaImageManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.LocationManager
import net.velrotor.android.koreabus.utility.asResIdToColor
import net.velrotor.android.koreabus.utility.setVisible
import net.velrotor.kotlin.koreabus.model.Area

class AreaSelectActivity : SuperActivity() {
    private lateinit var binding: ActivityAreaSelectBinding
    /**
     * Each read looks the fragment up again in the fragment manager, so the value follows the
     * current layout rather than a stored reference.
     */
    private var placeholderFragment: Fragment? = null
        get() = supportFragmentManager.findFragmentById(R.id.placeholderFragment)
    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Configuration.addObserver(Configuration.Key.SELECTED_AREA_CODES, selectedAreaCodesObserver)

        // The layout's fragment is cast to `PlaceholderFragment` and preset to the
        // no-search-result message.
        binding = ActivityAreaSelectBinding.inflate(layoutInflater).also {
            setContentView(it.root)

            (placeholderFragment as PlaceholderFragment)
                .preset = PlaceholderFragment.Preset.NO_SEARCH_RESULT

            it.editText.addTextChangedListener(keywordEditTextWatcher)
            it.myLocationButton.setOnClickListener {
                showMyLocationDialog()
            }
        }

        LocationManager.addObserver(locationObserver)

        // The hook makes every `notifyDataSetChanged` call `updateState`, so the placeholder
        // tracks whether the list is empty.
        adapter = Adapter(this).apply {
            onNotifyDatasetChanged = { updateState() }
            binding.listView.adapter = this
            binding.listView.onItemClickListener = this
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Configuration.removeObserver(observer = selectedAreaCodesObserver)
        LocationManager.removeObserver(locationObserver)
    }

    override fun updateState() {
        placeholderFragment?.setVisible(adapter.isEmpty)
    }

    private fun showMyLocationDialog() {
        // Show permission dialog.
        LocationManager.showPermissionDialog(this, true) {
            if (it) {
                toast(getString(R.string.finding_my_location))

                // The observer stops these updates as soon as the first location arrives.
                LocationManager.startUpdates(2000)
            }
        }
    }

    /**
     * A blank or whitespace-only keyword restores the full list. Otherwise only areas with a
     * matching level above zero are kept, highest level first. For example, levels A=3, B=0, C=1
     * give [A, C].
     */
    private fun searchArea(keyword: String) {
        val keyword1 = keyword.trim()
        if (keyword1.isEmpty()) {
            adapter.filteredAreas = null
            return
        }
        val areas = adapter.areas
        val levelMap = areas.associateWith { it.matchingLevel(keyword1) }
        val filteredAreas = areas.filter {
            // Every area is a key of `levelMap`, so this lookup always finds a value.
            levelMap[it]!! > 0
        }.sortedByDescending { levelMap[it] }
        adapter.filteredAreas = filteredAreas
    }

    private val selectedAreaCodesObserver: Configuration.Observer = object : Configuration.Observer {
        override fun configurationChanged(key: Configuration.Key) {
            // Storing codes in the adapter setter fires this observer. The equality check in that
            // setter stops the round trip once the list read back matches the one already held.
            adapter.checkedAreas = Area.fromCodes(Configuration.selectedAreaCodes)
        }
    }

    private val locationObserver = object : LocationManager.Observer {
        override fun onLocationReceived(latLng: LatLng) {
            LocationManager.stopUpdates()
            val geocoder = Geocoder(this@AreaSelectActivity, Locale.KOREA)
            // With no network or geocoder service, no area is found.
            val addresses = try {
                // At most five addresses are requested for the fix.
                geocoder.getFromLocation(latLng.latitude, latLng.longitude, 5)
            } catch (e: IOException) {
                null
            }
            // Each address is matched against the searchable areas, with a null admin area or
            // locality passed as an empty string. The set removes areas found through more than
            // one address.
            val areas = addresses?.flatMap { each ->
                val adminArea = each.adminArea
                val locality = each.locality
                Area.searchables.filter { it.isMatch(adminArea ?: "", locality ?: "") }
            }?.toSet() ?: emptySet()

            if (areas.isEmpty()) {
                toast(
                    this@AreaSelectActivity.getString(R.string.not_found_current_area)
                )
                return
            }
            areas.joinToString { it.shortDisplayName }.let {
                toast(
                    this@AreaSelectActivity.getString(R.string.found_areas_format, it)
                )
            }
            // Found areas are added to the current selection rather than replacing it, and
            // `distinct` keeps an area that is already checked from being listed twice.
            adapter.checkedAreas = (adapter.checkedAreas + areas).distinct()
        }
    }

    private val keywordEditTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // A null `Editable` is ignored.
            s?.toString()?.let { searchArea(it) }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private class Adapter(context: Context) :
        ArrayAdapter<Area>(context, 0), AdapterView.OnItemClickListener {
        /**
         * Holds the full sorted list. The rows on display are `filteredAreas` when it is set, or
         * this list otherwise.
         */
        val areas: List<Area> = Area.searchables.sortedWith(Area.comparator)
        var filteredAreas: List<Area>? = null
            set(value) {
                // Setting null brings back every area. `clear` and `addAll` refresh the list, and
                // through the override that also runs `updateState`.
                field = value
                clear()
                addAll(value ?: this.areas)
            }
        var onNotifyDatasetChanged: (() -> Unit)? = null
        var checkedAreas: List<Area> = Configuration.getSelectedAreas()
            set(value) {
                if (field == value) return
                field = value
                // Only positive codes are stored, so an area with a code of zero or less never
                // reaches `Configuration`.
                Configuration.selectedAreaCodes = value.map { area -> area.code }.filter { it > 0 }
                notifyDataSetChanged()
            }

        init {
            // Runs after the property initializers, so `areas` is already sorted here.
            addAll(areas)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var binding: ViewAreaItemBinding
            // A new row stores its binding in its tag, so recycled rows reuse it instead of
            // looking up views again.
            val view = if (convertView == null) {
                binding = ViewAreaItemBinding.inflate(LayoutInflater.from(context), parent, false)
                binding.root.apply {
                    setTag(R.id.viewBinding, binding)
                }
            } else {
                binding = convertView.getTag(R.id.viewBinding) as ViewAreaItemBinding
                convertView
            }
            val item = checkNotNull(getItem(position)) { "getItem(position) is null" }

            AreaImageManager.bitmapForIcon(item)?.let {
                binding.imageView.setImageBitmap(it)
                // Clears any tint left on a recycled row that last showed the fallback icon.
                binding.imageView.setColorFilter(0)
            } ?: run {
                binding.imageView.setImageResource(R.drawable.icon_simple)
                binding.imageView.setColorFilter(R.color.positive.asResIdToColor())
            }
            binding.textView.text = item.fullDisplayName
            binding.checkBox.apply {
                // The old listener is detached first, so setting `isChecked` for this item cannot
                // change the selection of the item the row showed before.
                setOnCheckedChangeListener(null)
                // An empty selection is shown as `Area.ALL` being checked.
                isChecked = (checkedAreas.isEmpty() && item == Area.ALL) || checkedAreas.contains(item)
                setOnCheckedChangeListener { _, newState ->
                    checkedAreas = if (newState) checkedAreas + item else checkedAreas - item
                }
            }

            return view
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item = getItem(position) ?: return
            // Tapping `Area.ALL` clears the selection, which then shows `ALL` as checked.
            if (item == Area.ALL) {
                checkedAreas = listOf()
                return
            }
            checkedAreas = if (checkedAreas.contains(item)) checkedAreas - item else checkedAreas + item
        }

        override fun notifyDataSetChanged() {
            // The callback runs after the base refresh, so `updateState` sees the adapter's
            // current contents.
            super.notifyDataSetChanged()

            onNotifyDatasetChanged?.invoke()
        }
    }
}
