/*
 * Shows bus stops on a Google map beside a collapsible list of the same stops. It has a normal
 * browsing mode and a single-stop mode that hides the tools. When the camera settles at zoom 16 or
 * closer, loadBusStopsInMap queries the database for stops in the visible bounds. It fills the
 * list sorted by distance from the last known location and updates the map markers by stop id;
 * zooming out clears both. highlightedBusStop is the shared selection: list and marker clicks set
 * it, and its setter syncs list highlighting, marker translucency and the camera. Location fixes
 * move the camera until the user drags the map.
 */
package net.velrotor.android.koreabus.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentMapBinding
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.AreaImageManager
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.manager.LocationManager
import net.velrotor.android.koreabus.manager.RequestCode
import net.velrotor.android.koreabus.model.Distance
import net.velrotor.android.koreabus.model.distanceMeterFrom
import net.velrotor.android.koreabus.model.location
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.alphaChanged
import net.velrotor.android.koreabus.utility.asResIdToColor
import net.velrotor.android.koreabus.utility.asResIdToDimensionPixelSize
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.expanded
import net.velrotor.android.koreabus.utility.log
import net.velrotor.android.koreabus.utility.postRecycle
import net.velrotor.android.koreabus.utility.isVisible
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.kotlin.koreabus.model.Area

class MapFragment : SuperFragment() {

    /**
     * NORMAL shows the search, location and list tools. SINGLE_BUS_STOP hides them and shows only
     * the fullscreen button, as chosen in updateState.
     */
    enum class Type {
        NORMAL,
        SINGLE_BUS_STOP,
    }

    private var _binding: FragmentMapBinding? = null
    private val binding get() = _binding!!
    private lateinit var mapFragment: SupportMapFragment
    private lateinit var itemListFragment: ItemListFragment

    /**
     * Holds the single marker for the last place picked through autocomplete. addPlaceMarker
     * removes the old one before adding a new one.
     */
    private var placeMarker: Marker? = null

    /**
     * The camera idle listener compares the zoom against this threshold. At zoom 15.5 the list and
     * markers are cleared; at 16.0 or closer, stops are loaded.
     */
    private val minimumZoomLevelForLoadBusStops = 16f
    private val defaultZoomLevel = 18f
    /**
     * moveTo copies this into a local before its getMapAsync callback. Setting it to false only
     * around a call therefore still yields a non-animated move.
     */
    private var isMoveWithAnimation = true

    /**
     * True while moveTo is moving the camera. For animations it is reset in both onFinish and
     * onCancel, so an interrupted animation does not leave it set.
     */
    var isMoving = false

    /**
     * Holds one wrapper per bus stop marker currently on the map. replaceBusStopMarkers matches
     * entries by bus stop _id, and the zoom-out path clears it.
     */
    private val busStopMarkers = ArrayList<BusStopMarkerWrapper>()

    /**
     * The setter calls updateState, which reads binding, so type must only be assigned while the
     * view exists.
     */
    var type = Type.NORMAL
        set(value) {
            field = value
            updateState()
        }

    /**
     * Turned off when the user drags the map or a stop is highlighted, so later fixes stop
     * recentering the camera. moveToMyLocation turns it back on. updateState also reads it to pick
     * the list placeholder.
     */
    private var isMoveToMyLocationWhenReceived = true
        set(value) {
            field = value
            updateState()
        }

    private val locationObserver = object : LocationManager.Observer {
        override fun onLocationReceived(latLng: LatLng) {
            // Each fix moves the camera only while following is still on.
            if (isMoveToMyLocationWhenReceived)
                this@MapFragment.moveTo(latLng)
        }
    }

    /**
     * The setter touches itemListFragment, a lateinit field, so assigning before
     * initializeItemListFragment has run throws. Assigning null clears all highlighting and makes
     * every marker opaque, and the camera stays put.
     */
    var highlightedBusStop: BusStop? = null
        set(value) {
            field = value
            // Marks exactly one list item as highlighted, the one whose raw object equals the new
            // value, and unmarks all others.
            itemListFragment.items.forEach { item ->
                item.isHighlighted = item.raw == field
            }
            itemListFragment.notifyDataSetChanged()
            itemListFragment.scrollToHighlightedIfNotVisible()
            adjustBusStopMarkersTranslucent()
            moveToHighlightedBusStop()
        }

    // - - - [ Lifecycles ] - - - //

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMapBinding.inflate(inflater, container, false)
        val view = binding.root
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the view is not held after destruction. Any later access through
        // binding then fails on the !! check.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Places must be initialized before startPlacesAutoCompleteActivity builds its intent.
        Places.initialize(KoreaBusApplication.context, "YOUR_PLACES_API_KEY")
        mapFragment = childFragmentByTag("mapFragment") as SupportMapFragment
        initializeItemListFragment()
        binding.myLocationButton.setOnClickListener {
            moveToMyLocation()
        }
        binding.zoomForLoadBusStopsButton.setOnClickListener {
            zoomToLoadBusStops()
        }
        binding.switchButton.setOnClickListener {
            toggleList()
        }
        binding.placeAutoCompleteButton.setOnClickListener {
            startPlacesAutoCompleteActivity()
        }
        binding.fullscreenButton.setOnClickListener {
            startMapActivity()
        }
        // Must run after initializeItemListFragment, because the map callbacks it registers use
        // itemListFragment.
        prepareMapFragment()
    }

    private fun initializeItemListFragment() {
        itemListFragment = childFragmentByTag("itemListFragment") as ItemListFragment
        itemListFragment.placeholderPreset = PlaceholderFragment.Preset.NO_BUS_STOPS_IN_MAP
        itemListFragment.isTypeIconVisible = false
        itemListFragment.view?.apply {
            setBackgroundResource(R.color.defaultBackground)
            // The view is null if the child fragment has not created it yet, and then the
            // background and elevation are skipped.
            elevation = R.dimen.defaultElevaton.asResIdToDimensionPixelSize().toFloat()
        }
        // The first click on an item highlights it. A second click on the same, now highlighted
        // item opens it.
        itemListFragment.onItemClickListener = { item ->
            if (item.isHighlighted) {
                KoreaBusApplication.startActivityFor(item.raw, null, context)
            }
            else {
                highlightedBusStop = item.raw as BusStop
            }
        }
        // Starts with the list collapsed; SHOW_LIST in onActivityCreated can expand it again.
        setItemListVisible(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.intent?.getStringExtra("ITEM_JSON_STRING")?.let { jsonString ->
            isMoveWithAnimation = false
            highlightedBusStop = KoreaBusApplication.itemFrom(jsonString) as? BusStop
            isMoveWithAnimation = true
        }
        if (activity?.intent?.getBooleanExtra("SHOW_LIST", false) == true) {
            setItemListVisible(true)
            updateState()
        }
        mapFragment.getMapAsync { googleMap ->
            googleMap.uiSettings.isMyLocationButtonEnabled = false
            // Auto-centering on the user happens only in normal mode with nothing highlighted.
            // Otherwise the camera stays on the highlighted stop set above.
            if (type == Type.NORMAL && highlightedBusStop == null)
                moveToMyLocation()
        }
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    // - - - [ Events ] - - - //

    override fun onBackPressed(): Boolean {
        // While the list is open, back only collapses it and returns false instead of deferring to
        // super.
        return if (isItemListVisible()) {
            toggleList()
            false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * - 변경시 호출해야 하는 경우
     * 1. 버스 정류장 목록이 변경되었는가 -> 버스 정류장 없음 표시 여부 변경
     * 2. 아이템 리스트 표시 여부가 변경될 수 있는 경우 -> 버튼의 텍스트 변경
     * 3. 줌 아웃 상태 혹은 맵 타입에서 줌 인 확인 버튼 표시 여부
     * 4. 버스 정류장 목록 표시 여부에 따라 목록 표시/숨기기 버튼의 텍스트 변경
     * 5. 표시할 목록 프리셋을 변경해야 하는 경우
     */
    override fun updateState() {
        when (type) {
            Type.NORMAL -> {
                binding.fullscreenButton.isVisible = false
                binding.toolsLayout.isVisible = true
                binding.switchButton.text = getString(if (isItemListVisible()) R.string.hide_bus_stop_list else R.string.view_bus_stop_list)
                // Reads the zoom inside the map callback, so the zoom-in button updates only once
                // the map is ready. It is shown below zoom 16.
                mapFragment.getMapAsync { googleMap ->
                    binding.zoomForLoadBusStopsButton.isVisible = googleMap.cameraPosition.zoom < minimumZoomLevelForLoadBusStops
                }
                // Shows the locating placeholder only while updates run, no fix has arrived yet
                // and the camera is still set to follow.
                if (LocationManager.isUpdating && LocationManager.lastKnownLocation == null && isMoveToMyLocationWhenReceived)
                    itemListFragment.placeholderPreset = PlaceholderFragment.Preset.LOCATION_UPDATING
                else
                    itemListFragment.placeholderPreset = PlaceholderFragment.Preset.NO_BUS_STOPS_IN_MAP
            }
            Type.SINGLE_BUS_STOP -> {
                binding.toolsLayout.isVisible = false
                binding.fullscreenButton.isVisible = true
            }
        }
    }

    private fun toggleList() {
        setItemListVisible(!isItemListVisible())
        updateState()
    }

    private fun isItemListVisible(): Boolean {
        // Returns false when the view or its LinearLayout params are missing. Otherwise any
        // nonzero weight counts as visible.
        return ((itemListFragment.view?.layoutParams as? LinearLayout.LayoutParams)?.weight ?: return false) != 0f
    }

    /**
     * Visibility lives only in the layout weight, 1 for shown and 0 for hidden, which
     * isItemListVisible reads back. A missing view or params makes this a no-op.
     */
    private fun setItemListVisible(isVisible: Boolean) {
        (itemListFragment.view?.layoutParams as? LinearLayout.LayoutParams ?: return)
            .weight = if (isVisible) 1f else 0f
    }

    private fun startPlacesAutoCompleteActivity() {
        // Fades the search button while the overlay is open; onActivityResult fades it back for
        // this request code.
        binding.placeAutoCompleteButton.animate().alpha(0f)
        // Requests only the name and coordinates, the two fields onActivityResult reads. The
        // current button text seeds the query, so the last chosen place name is prefilled.
        val builder = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, listOf(Place.Field.NAME, Place.Field.LAT_LNG))
            .setInitialQuery(binding.placeAutoCompleteButton.text.toString()).apply {
                setLocationBias(RectangularBounds.newInstance(LatLng(33.032968, 124.973469), LatLng(39.368319, 129.825915)))
            }

        startActivityForResult(
            builder.build(requireContext()),
            RequestCode.PLACES_AUTO_COMPLETE.int
        )
    }

    // - - - [ Actions ] - - - //

    private fun prepareMapFragment() {
        mapFragment.getMapAsync { googleMap ->
            LocationManager.lastKnownLocation.let {
                // With no known location, the camera starts on a fixed point at zoom 7. With a
                // fix, it starts at the default zoom of 18.
                val location = it ?: LatLng(36.495044840215826, 127.52160329371691)
                val zoomLevel = if (it != null) defaultZoomLevel else 7f
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoomLevel)
                googleMap.moveCamera(cameraUpdate)
            }
            googleMap.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    isMoveToMyLocationWhenReceived = false
                }
            }
            googleMap.setOnCameraIdleListener {
                // Zoomed out too far: empties the list and removes every bus stop marker, then
                // updateState shows the zoom-in button.
                if (googleMap.cameraPosition.zoom < minimumZoomLevelForLoadBusStops) {
                    itemListFragment.clearItems()
                    busStopMarkers.forEach {
                        it.marker.remove()
                    }
                    busStopMarkers.clear()
                }
                else {
                    loadBusStopsInMap(googleMap)
                }
                updateState()
            }
            googleMap.setOnMarkerClickListener { marker ->
                val busStopMarker = busStopMarkers.firstOrNull { it.marker == marker } ?: return@setOnMarkerClickListener false
                highlightedBusStop = busStopMarker.busStop
                // The search radius grows as the user zooms out. For example, with maxZoomLevel 21
                // and zoom 18 it is (21 + 1 - 18) * 5 = 20 meters, and at zoom 21 it is 5 meters.
                val radius = (googleMap.maxZoomLevel + 1 - googleMap.cameraPosition.zoom) * 5
                // Searches the stops currently in the item list, not the database, for stops
                // within the radius of the clicked marker.
                val busStops = busStopsIn(marker.position, radius.toDouble())
                // Exactly one nearby stop opens it directly. Any other count, including zero,
                // shows the chooser dialog.
                when (busStops.size) {
                    1 -> {
                        KoreaBusApplication.startActivityFor(busStops.first(), context = context)
                    }
                    else -> {
                        val distances = busStops.map { it.distanceMeterFrom(marker.position) }
                        showOverlappedBusStopsDialog(busStops, distances)
                    }
                }
                // Returning true consumes the click, so the map's default marker handling does not
                // run.
                true
            }
        }
    }

    private fun showOverlappedBusStopsDialog(
        busStops: List<BusStop>,
        distances: List<Double>
    ) {
        // Sorts the stops nearest-first by their distance from the clicked marker. The adapter is
        // filled in this same order, so the dialog's which index maps straight into sortedPairs.
        val sortedPairs = busStops.zip(distances).sortedBy { it.second }
        val viewModels = sortedPairs.map { pair ->
            pair.first.viewModel.apply {
                isHighlighted = pair.first == highlightedBusStop
                preferredContent = DistanceContent(Distance(Distance.Type.FROM_SELECTED_MARKER, pair.second))
            }
        }
        // Without a context the dialog is skipped.
        val context = context ?: return
        val dialog = AlertDialog.Builder(context)
        val adapter = ItemListFragment.Adapter(context)
        adapter.addAll(viewModels)
        dialog.setAdapter(adapter) { _, which ->
            KoreaBusApplication.startActivityFor(sortedPairs[which].first, context = context)
        }
        val shown = dialog.show()
        shown.listView.divider = ColorDrawable(R.color.divider.asResIdToColor())
        shown.listView.dividerHeight = 1
    }

    fun moveTo(latLng: LatLng) {
        val isAnimation = isMoveWithAnimation
        mapFragment.getMapAsync { googleMap ->
            val update = CameraUpdateFactory.newLatLngZoom(latLng, defaultZoomLevel)
            if (isAnimation) {
                isMoving = true
                googleMap.animateCamera(update, object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        isMoving = false
                    }
                    override fun onCancel() {
                        isMoving = false
                    }
                })
            } else {
                // moveCamera runs synchronously, so isMoving is true only for the duration of this
                // call.
                isMoving = true
                googleMap.moveCamera(update)
                isMoving = false
            }
        }
    }

    private fun moveToMyLocation() {
        // Without a SuperActivity host nothing happens, including the location updates below. If
        // permission is granted, the camera jumps to any known fix, following is re-enabled and
        // the map's own location dot is turned on.
        LocationManager.showPermissionDialog(activity as? SuperActivity ?: return, true) {
            if (it) {
                LocationManager.lastKnownLocation?.let { location ->
                    moveTo(location)
                }
                isMoveToMyLocationWhenReceived = true
                mapFragment.getMapAsync { googleMap ->
                    googleMap.isMyLocationEnabled = true
                }
            }
        }
        // Starts updates right after showPermissionDialog returns, whatever the callback reports.
        startLocationUpdates()
    }

    private fun moveToHighlightedBusStop() {
        highlightedBusStop?.let { busStop ->
            busStop.location?.let {
                // Following is turned off so the next location fix does not pull the camera away
                // from the stop.
                isMoveToMyLocationWhenReceived = false
                moveTo(it) }
        }
    }

    private fun addPlaceMarker(latLng: LatLng, name: String? = null) {
        mapFragment.getMapAsync { googleMap ->
            placeMarker?.remove()
            val markerOptions = MarkerOptions().position(latLng).title(name)
            placeMarker = googleMap.addMarker(markerOptions)
        }
    }

    private fun zoomToLoadBusStops()  {
        mapFragment.getMapAsync { googleMap ->
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(googleMap.cameraPosition.target, minimumZoomLevelForLoadBusStops)
            googleMap.animateCamera(cameraUpdate)
        }
    }

    private fun loadBusStopsInMap(googleMap: GoogleMap) {
        // Interrupts work under the same tag the new Loading uses, before any early return.
        interruptLoading("LoadBusStopsInMap")
        if (googleMap.cameraPosition.zoom < minimumZoomLevelForLoadBusStops)
            return
        val latLngBounds = googleMap.projection.visibleRegion.latLngBounds.let {
            // Uses expanded() of the visible bounds while the list is open, and the bounds as they
            // are when it is closed.
            if (isItemListVisible())
                it.expanded()
            else
                it
        }
        var busStops = arrayOf<BusStop>()
        Loading(
            "LoadBusStopsInMap",
            {
                // Fills busStops inside the first block, and the then block reads it. If
                // DatabaseManager.instance is null the array stays empty. The list is then emptied
                // and replaceBusStopMarkers removes every marker.
                DatabaseManager.instance?.let { db ->
                    busStops = db.loadBusStopsIn(latLngBounds)
                }
            }).then {
            val viewModels = busStops.map {
                it to LocationManager.lastKnownLocation?.let { myLocation -> it.distanceMeterFrom(myLocation) }
            }.sortedBy {
                // Without a location fix every key is 0.0, and because sortedBy is stable the
                // database order is kept.
                it.second ?: 0.0
            }.map { pair ->
                val viewModel = pair.first.viewModel.apply {
                    isHighlighted = highlightedBusStop == raw
                    // A stop gets distance content from the user only when a fix exists. Otherwise
                    // its view model content is left as it was.
                    pair.second?.let { preferredContent = DistanceContent(Distance(Distance.Type.FROM_ME, it)) }
                }
                viewModel
            }
            itemListFragment.replaceItemsTo(viewModels)
            itemListFragment.scrollToHighlightedIfNotVisible()
            replaceBusStopMarkers(busStops, googleMap)
        }.start(loadingStore)
    }

    private fun replaceBusStopMarkers(newBusStops: Array<BusStop>, googleMap: GoogleMap) {
        // Compares old and new stops by _id. With markers for ids {1,2,3} and new stops {2,3,4},
        // only 1 is removed and only 4 is added, so markers 2 and 3 are kept as they are.
        val removedItems = busStopMarkers.filter { item -> newBusStops.none { it._id == item.busStop._id } }
        val addedItems = newBusStops.filter { item -> busStopMarkers.none { it.busStop._id == item._id } }
        removedItems.forEach {
            busStopMarkers.remove(it)
            it.marker.remove()
        }
        addedItems.forEach {
            addMarkerFor(it, googleMap)
        }
    }

    private fun adjustBusStopMarkersTranslucent() {
        busStopMarkers.forEach {
            val busStop = it.busStop
            // A marker is translucent only when some stop is highlighted and it is not that stop.
            // With nothing highlighted, all markers are opaque.
            val translucent = !(highlightedBusStop == null || highlightedBusStop == busStop)
            // Replaces the icon only when the state flips. If no area bitmap exists the icon is
            // left as it is, but the flag is still updated.
            if (it.translucent != translucent) {
                bitmapDescriptorForMarker(translucent, busStop.area)?.let(it.marker::setIcon)
                it.translucent = translucent
            }
        }
    }

    private fun bitmapDescriptorForMarker(translucent: Boolean, area: Area): BitmapDescriptor? {
        // Returns null when AreaImageManager has no marker bitmap for the area, and callers then
        // keep the current or default icon.
        val bitmap = AreaImageManager.bitmapForMapMarker(area) ?: return null
        return if (translucent)
            // The translucent variant is built from the same bitmap with alphaChanged(76).
            bitmap.alphaChanged(76).postRecycle().let { BitmapDescriptorFactory.fromBitmap(it) }
        else
            BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun addMarkerFor(busStop: BusStop, googleMap: GoogleMap) {
        // Uses the same translucency rule as adjustBusStopMarkersTranslucent, so new markers match
        // the current highlight.
        val translucent = !(highlightedBusStop == null || highlightedBusStop == busStop)
        val markerOptions = MarkerOptions().apply {
            position(LatLng(busStop.latitude, busStop.longitude))
            bitmapDescriptorForMarker(translucent, busStop.area)?.let {
                icon(it)
            }
        }
        // A stop is tracked only if addMarker returned a marker, which keeps busStopMarkers in
        // step with the map.
        googleMap.addMarker(markerOptions)?.let {
            busStopMarkers.add(BusStopMarkerWrapper(busStop, translucent, it))
        }
    }

    // - - - [ Helpers ] - - - //

    private fun busStopsIn(latLng: LatLng, radiusMeter: Double): List<BusStop> {
        // Only list items whose raw object is a BusStop are considered, and a stop counts when it
        // is strictly inside the radius.
        return itemListFragment.items.mapNotNull {
            it.raw as? BusStop
        }.filter {
            it.distanceMeterFrom(latLng) < radiusMeter
        }
    }

    /**
     * Pairs a stop with its map marker. translucent records the icon state last applied, so
     * adjustBusStopMarkersTranslucent can skip unchanged markers.
     */
    private class BusStopMarkerWrapper(val busStop: BusStop, var translucent: Boolean, val marker: Marker)

    // - - - [ Location Manager ] - - - //

    private fun startLocationUpdates() {
        /**
         * Registers the observer after starting updates. updateState then re-picks the list
         * placeholder from the new updating state.
         */
        LocationManager.startUpdates(3600000)
        LocationManager.addObserver(locationObserver)
        updateState()
    }
    private fun stopLocationUpdates() {
        // Called from onPause, so the observer does not move the camera while the fragment is
        // paused.
        LocationManager.stopUpdates()
        LocationManager.removeObserver(locationObserver)
        updateState()
    }

    // - - - [ Activities ] - - - //

    private fun startMapActivity() {
        // Opens the map screen for the highlighted stop, which may be null.
        KoreaBusApplication.startActivity(Action.MAP, item = highlightedBusStop, context = context)
    }

    // - - - [ Activity Results ] - - - //

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.PLACES_AUTO_COMPLETE.int) {
            // Reverses the fade from startPlacesAutoCompleteActivity for every result code.
            binding.placeAutoCompleteButton.animate().alpha(1f)
            when (resultCode) {
                AutocompleteActivity.RESULT_OK -> {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    // Shows the chosen name in the button, so the next search starts from it.
                    place.name.let(binding.placeAutoCompleteButton::setText)
                    place.latLng?.let {
                        // Moves the camera and replaces the place marker only when the place has
                        // coordinates.
                        moveTo(it)
                        addPlaceMarker(it, place.name)
                    }
                }
                AutocompleteActivity.RESULT_ERROR -> {
                    val status = Autocomplete.getStatusFromIntent(data!!)
                    status.statusMessage?.let {
                        log.d("google places auto complete result error, status message = $it")
                    }
                    // Error and cancel both clear the button text, so the next search starts with
                    // an empty query.
                    binding.placeAutoCompleteButton.text = null
                }
                AutocompleteActivity.RESULT_CANCELED -> {
                    binding.placeAutoCompleteButton.text = null
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // - - - [ BaseInfo.Content ] - - - //

    class DistanceContent(private val distance: Distance) : BaseInfo.Content {
        override val style: BaseInfo.Content.Style
            get() = BaseInfo.Content.Style.POSITIVE
        /**
         * The text comes from Distance.toString, and the style is always POSITIVE.
         */
        override val text: String
            get() = distance.toString()
    }
}
