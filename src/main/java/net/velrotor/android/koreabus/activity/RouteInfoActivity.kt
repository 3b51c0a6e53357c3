/*
 * Shows a route's bus stops and its info text, each loaded by a background Loading task registered
 * with loadingStore. Stops are read from a cache file when it is fresh and yields at least one
 * stop; otherwise they are requested and then cached. Route info follows the same
 * cache-then-request path when the route enables its cache. Once stops are shown, arrival data is
 * requested unless the list came back empty or already carries bus locations. After each list
 * update the stop equal to referrerItem is highlighted and scrolled to.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.os.Handler
import com.google.gson.JsonParser
import java.io.File
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty

/**
 * Specialises InfoActivity for a Route whose list items are BusStop values; item, referrerItem,
 * itemListFragment and loadingStore come from the base class.
 */
class RouteInfoActivity : InfoActivity<Route, BusStop>() {
    /**
     * The transaction in onCreate adds this fragment without a container, so its view appears only
     * when onPrepared attaches it as the list header.
     */
    private val infoTextFragment = InfoTextFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager
            .beginTransaction()
            .add(infoTextFragment, "infoTextFragment")
            .commit()
    }

    override fun willPrepare() {
        itemListFragment.loading = true
        itemListFragment.loadingMessageText = getString(R.string.loading_bus_stops_of_route)
    }

    override fun onPrepared() {
        // If the fragment has no view yet, no header is added.
        infoTextFragment.view?.let { addItemListHeaderView(it) }
    }

    override fun loadData() {
        // Both variables are written in the background block and read in then; hasStops ends true
        // only when the cache supplied stops.
        var stopsResult = emptyArray<BusStop>()
        var hasStops = false
        Loading("LoadBusStopsOfRoute") {
            isLoading = true
            try {
                // Cached bus stops are used only while the cache file is at most three days old
                val childrenCacheIdentifier = item.childrenCacheIdentifier
                var cachedStops: Array<BusStop>? = null
                if (String.isEmpty(childrenCacheIdentifier)) {
                    log.w("cache identifier is empty. ignored.")
                } else {
                    val file = File(KoreaBusApplication.context.cacheDir, childrenCacheIdentifier!!)
                    if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 259200000L) {
                        val text = file.readText()
                        // An empty file or a non-array JSON root gives an empty list, which leads
                        // to a network request below.
                        val cachedList = if (text.length == 0) {
                            emptyList()
                        } else {
                            val element = JsonParser.parseString(text)
                            if (element == null || !element.isJsonArray) {
                                emptyList()
                            } else {
                                // Entries that itemFrom does not turn into a BusStop are dropped;
                                // a non-object entry throws, is caught below and leaves
                                // stopsResult empty.
                                element.asJsonArray.mapNotNull { json ->
                                    json.asJsonObject?.let { KoreaBusApplication.itemFrom(it) } as? BusStop
                                }
                            }
                        }
                        cachedStops = cachedList.toTypedArray()
                    }
                }
                stopsResult = cachedStops ?: emptyArray()
                // At this point stopsResult holds only cached stops; freshly requested stops are
                // assigned after this call.
                stopsResult.forEach { it.clearTemporaryValues() }
                hasStops = stopsResult.size != 0
                if (!hasStops) {
                    // If this request throws, stopsResult stays empty and the error placeholder is
                    // shown.
                    stopsResult = item.requestBusStopList(KoreaBusApplication.compatibleContext).toTypedArray()
                    KoreaBusApplication.cacheIfValid(item.childrenCacheIdentifier, stopsResult)
                }
            } catch (t: Throwable) {
                log.e(t, item)
            }
        }.then {
            isLoading = false

            itemListFragment.replaceItemsTo(stopsResult.map { it.viewModel })
            processHighlightedItem()

            // Only freshly requested stops can count as carrying bus locations; for example, 30
            // cached stops give hasStops true, so loadArrivalInfos runs.
            val stopsCarryBusLocations = !hasStops && item.isBusStopListContainsBusLocations()
            when {
                stopsResult.size == 0 -> {
                    itemListFragment.placeholderPreset = PlaceholderFragment.Preset.ERROR_BUS_STOPS_OF_ROUTE
                    itemListFragment.loading = false
                }
                stopsCarryBusLocations -> itemListFragment.loading = false
                else -> loadArrivalInfos()
            }

            // Posted so the scroll runs after the current main-thread work has handled the
            // replaced items.
            if (stopsCarryBusLocations) Handler().post { scrollToHighlightedItemIfRequired() }
        }.start(loadingStore)

        infoTextFragment.loadingMessageText = getString(R.string.loading_info_of_route)
        infoTextFragment.loading = true

        var infoText: String? = null
        Loading("LoadInfoOfRoute") {
            isLoading = true
            try {
                // When the route disables this cache, infoText stays null, so the info is always
                // requested.
                if (item.isRouteInfoCacheEnabled()) {
                    // Cached route info is used only while the cache file is at most three days old
                    val routeInfoCacheIdentifier = item.routeInfoCacheIdentifier
                    var cachedInfo: String? = null
                    if (String.isEmpty(routeInfoCacheIdentifier)) {
                        log.w("cache identifier is empty. ignored.")
                    } else {
                        val file = File(KoreaBusApplication.context.cacheDir, routeInfoCacheIdentifier!!)
                        if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 259200000L) {
                            cachedInfo = file.readText()
                        }
                    }
                    infoText = cachedInfo
                }

                if (String.isEmpty(infoText)) {
                    infoText = item.requestRouteInfo(KoreaBusApplication.compatibleContext)
                    // Only non-empty text is cached, so a failed request never overwrites a good
                    // cache file.
                    if (String.isNotEmpty(infoText)) KoreaBusApplication.cacheIfValid(item.routeInfoCacheIdentifier, infoText!!)
                }
            } catch (t: Throwable) {
                log.e(t, item)
            }
        }.then {
            isLoading = false
            infoTextFragment.loading = false

            if (String.isNotEmpty(infoText)) {
                infoTextFragment.infoText = infoText!!
            } else {
                infoTextFragment.placeholderPreset = PlaceholderFragment.Preset.ERROR_INFO_OF_ROUTE
            }

            itemListFragment.notifyDataSetChanged()
        }.start(loadingStore)
    }

    override fun loadArrivalInfos() {
        // The base implementation runs first, before the loading state is set here.
        super.loadArrivalInfos()

        itemListFragment.loading = true
        itemListFragment.loadingMessageText = getString(R.string.loading_arrival_infos)

        // A failed request leaves this empty, so the branch below reports no arrival info or
        // merges nothing.
        var busLocations = emptyList<BusStop>()
        Loading("LoadArrivalInfosOfRoute") {
            isLoading = true
            try {
                busLocations = item.requestBusLocations(KoreaBusApplication.compatibleContext)
            } catch (t: Throwable) {
                log.e(t, item)
            }
        }.then {
            isLoading = false

            val items = busLocations.map { it.viewModel }
            when {
                // For these routes the location list stands in for the stop list: it replaces the
                // items and is cached under the stop cache key, so the next load reads it as
                // stops. An empty result keeps the current list and shows a toast. Other routes
                // merge the locations into the existing stops.
                item.isBusStopListContainsBusLocations() || item.isBusLocationListToReplaceToBusStopList() -> {
                    when {
                        items.isEmpty() -> toast(getString(R.string.no_route_arrival_info))
                        else -> {
                            itemListFragment.replaceItemsTo(items)
                            KoreaBusApplication.cacheIfValid(item.childrenCacheIdentifier, busLocations)
                        }
                    }
                }
                else -> itemListFragment.mergeItemsWith(items)
            }

            processHighlightedItem()

            itemListFragment.loading = false
            Handler().post { scrollToHighlightedItemIfRequired() }
        }.start(loadingStore)
    }

    private fun processHighlightedItem() {
        // Each item's raw value is cast to BusStop and compared to referrerItem by equality; a
        // null referrerItem highlights nothing.
        itemListFragment.items.forEach { it.isHighlighted = it.raw as BusStop == referrerItem }
    }

    private fun scrollToHighlightedItemIfRequired() {
        // Without a referrer there is nothing to scroll to.
        val scrollItem = referrerItem ?: return
        // The offset is half the list's measured height; requireView throws if the fragment's view
        // is gone.
        val offset = (itemListFragment.requireView().measuredHeight * 0.5f).toInt()
        itemListFragment.smoothScrollTo(scrollItem, offset)
    }
}
