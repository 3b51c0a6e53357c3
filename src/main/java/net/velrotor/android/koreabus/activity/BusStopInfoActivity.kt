/*
 * Shows one bus stop as a header with a map, above a list of the routes that serve it, each with
 * arrival info. onPrepared adds the header fragment, whose view callback assigns mapFragment, and
 * that setter centres the map and inserts the header into the list. loadData runs on a Loading
 * task: it reads routes from a file cache or requests them, and caches fresh results. When it
 * finishes, it fills the list and may chain to loadArrivalInfos. loadArrivalInfos either replaces
 * the list or merges into it, depending on whether the stop's route list carries arrivals.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.View
import com.google.gson.JsonParser
import java.io.File
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.model.MenuItem
import net.velrotor.android.koreabus.model.location
import net.velrotor.android.koreabus.model.setNegativeArrivalInfoIfEmpty
import net.velrotor.android.koreabus.model.showPopupMenu
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.asDpToPx
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.BusStopRouteArrival
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.utility.isEmpty

class BusStopInfoActivity:
    InfoActivity<BusStop, Route>() {
    /**
     * Every assignment runs onMapFragmentLoaded, so map setup happens as soon as the header hands
     * over its map.
     */
    private var mapFragment: MapFragment? = null
        set(value) {
            field = value
            onMapFragmentLoaded()
        }
    private val headerFragment = BusStopInfoHeaderFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        itemListFragment.onItemMenuClickListener = showItemMenu
    }

    override fun willPrepare() {
        itemListFragment.loading = true
        itemListFragment.loadingMessageText = getString(R.string.loading_routes_of_bus_stop)
        // From here on, tapping a route refreshes arrival info instead of opening it.
        itemListFragment.itemClickAction = ItemListFragment.ItemClickAction.REFRESH_ARRIVAL_INFO
    }

    override fun onPrepared() {
        // The listener is set before the transaction so it is in place when the header's view is
        // created.
        headerFragment.onViewCreatedListener = { headerFragment ->
            this.mapFragment = (headerFragment as BusStopInfoHeaderFragment).mapFragment
        }

        // Added without a container; its view reaches the screen only as a list header in
        // onMapFragmentLoaded.
        supportFragmentManager.beginTransaction()
            .add(headerFragment, "headerFragment")
            .commit()
    }

    private fun onMapFragmentLoaded() {
        // Nothing happens until the header supplies a map.
        val mapFragment = mapFragment ?: return
        val location = item.location

        // A stop with no location gets no map setup and no header view at all.
        if (location != null) {
            mapFragment.type = MapFragment.Type.SINGLE_BUS_STOP
            mapFragment.highlightedBusStop = item
            mapFragment.moveTo(location)

            headerFragment.view
                ?.let { addItemListHeaderView(it, 200.asDpToPx.toInt()) }
        }
    }

    override fun loadData() {
        var loadedFromCache = false
        var result = emptyArray<Route>()
        Loading("LoadRoutesOfBusStop") {
            isLoading = true

            try {
                // cache 로부터 db 와 동기화된 데이터를 불러오기 시도합니다.
                val cacheIdentifier = item.childrenCacheIdentifier
                val cachedRoutes = if (String.isEmpty(cacheIdentifier)) {
                    log.w("cache identifier is empty. ignored.")
                    null
                } else {
                    val cacheFile = File(KoreaBusApplication.context.cacheDir, cacheIdentifier!!)
                    // A missing file, or one last modified more than 259200000 ms ago, counts as
                    // no cache.
                    if (cacheFile.exists().not() || (System.currentTimeMillis() - cacheFile.lastModified()) > 259200000L) {
                        null
                    } else {
                        // Empty text, a null parse or non-array JSON gives an empty list, and
                        // elements that are not Routes are dropped. A non-object element throws
                        // into the catch below, leaving result empty.
                        cacheFile.readText().let {
                            if (it.isEmpty()) emptyList()
                            else JsonParser.parseString(it)?.let { jsonElement ->
                                if (jsonElement.isJsonArray.not()) {
                                    emptyList()
                                } else {
                                    val array = jsonElement.asJsonArray
                                    array.mapNotNull { element ->
                                        element.asJsonObject?.let { KoreaBusApplication.itemFrom(it) } as? Route
                                    }
                                }
                            } ?: emptyList()
                        }.toTypedArray()
                    }
                }

                result = cachedRoutes ?: emptyArray()
                result.forEach(Route::clearTemporaryValues)

                // An empty cache is treated as a miss, so the routes are requested.
                loadedFromCache = result.isNotEmpty()

                if (loadedFromCache.not()) {
                    result = item.requestRouteList(KoreaBusApplication.compatibleContext).orEmpty().toTypedArray()
                    // The reloaded copy keeps the fetched arrivals. If there is no DatabaseManager
                    // or the reload returns null, the fetched route is kept as is.
                    if (item.isReloadRoutesFromDatabaseRequired()) {
                        result = result.map {
                            DatabaseManager.instance?.reloadFromDatabase(it)?.apply {
                                // 기존 routeList 에 기존 arrivalInfos 들이 추가될 필요가 있습니다.
                                arrivalInfos.clear()
                                arrivalInfos.addAll(it.arrivalInfos)
                            } ?: it
                        }.toTypedArray()
                    }

                    // Only freshly requested routes are written back; cache hits are not
                    // rewritten.
                    KoreaBusApplication.cacheIfValid(
                        item.childrenCacheIdentifier,
                        result,
                    )
                }
            } catch (throwable: Throwable) {
                // Any failure is only logged; result keeps whatever was assigned before it.
                log.e(throwable, item)
            }
        }.then {
            isLoading = false

            // Each view model is tied to this bus stop and replaces the whole list.
            result.map {
                it.viewModel.apply { associatedItem = item }
            }.also(itemListFragment::replaceItemsTo)

            processItemListContent()
            itemListFragment.sort()

            // A cache hit always needs arrivals. For example, 5 cached routes give loadedFromCache
            // true, so this is false and loadArrivalInfos runs. A fresh list that already carries
            // arrivals needs no second request.
            val routesCarryArrivals = loadedFromCache.not() && item.isRouteListContainsArrivalInfos()

            // An empty result shows the error placeholder instead of requesting arrivals.
            if (result.isEmpty()) {
                itemListFragment.placeholderPreset = PlaceholderFragment.Preset.ERROR_ROUTES_OF_BUS_STOP
                itemListFragment.loading = false
            } else if (routesCarryArrivals) {
                itemListFragment.loading = false
            } else {
                loadArrivalInfos()
            }
        }.start(loadingStore)
    }

    override fun loadArrivalInfos() {
        super.loadArrivalInfos()

        itemListFragment.loading = true
        itemListFragment.loadingMessageText = getString(R.string.loading_arrival_infos)

        var arrivalInfos: List<Route> = emptyList()
        Loading("LoadArrivalInfosOfBusStop") {
            isLoading = true

            try {
                arrivalInfos = item.requestArrivalInfoList(KoreaBusApplication.compatibleContext)

                // When the stop's route list carries arrivals, this response is a full route list,
                // so it is reloaded and cached like loadData's result.
                if (arrivalInfos.isNotEmpty() && item.isRouteListContainsArrivalInfos()) {
                    if (item.isReloadRoutesFromDatabaseRequired()) {
                        arrivalInfos = arrivalInfos.map {
                            DatabaseManager.instance?.reloadFromDatabase(it)?.apply {
                                this.arrivalInfos.clear()
                                this.arrivalInfos.addAll(it.arrivalInfos)
                            } ?: it
                        }
                    }

                    KoreaBusApplication.cacheIfValid(
                        item.childrenCacheIdentifier,
                        arrivalInfos,
                    )
                }
            } catch (throwable: Throwable) {
                log.e(throwable, item)
            }
        }.then {
            isLoading = false

            arrivalInfos.map {
                it.viewModel.apply { associatedItem = item }
            }.also { viewModels ->
                if (item.isRouteListContainsArrivalInfos()) {
                    if (viewModels.isEmpty()) {
                        toast(getString(R.string.no_bus_stop_arrival_info))
                    } else {
                        itemListFragment.replaceItemsTo(viewModels)
                    }
                } else {
                    itemListFragment.mergeOrAddItemsWith(viewModels)
                }
            }

            processItemListContent()
            itemListFragment.sort()
            itemListFragment.loading = false
        }.start(loadingStore)
    }

    /**
     * Runs after every replace or merge. It fills in negative arrival info for routes without any
     * and highlights the route equal to referrerItem.
     */
    private fun processItemListContent() {
        itemListFragment.items.forEach {
            (it.raw as Route).apply {
                setNegativeArrivalInfoIfEmpty()
                it.isHighlighted = this == referrerItem
            }
        }
    }

    /**
     * Inside this lambda, item is the tapped view model, while this.item is the activity's bus
     * stop.
     */
    private val showItemMenu: (ItemViewModel, View) -> Unit = { item, itemMenuButton ->
        val route = item.raw as Route

        showPopupMenu(
            itemMenuButton.context,
            itemMenuButton,
            listOf(
                MenuItem.START_ROUTE_INFO_ACTIVITY,
                MenuItem.ADD_ARRIVAL_INFO_TO_BOOKMARK,
                MenuItem.ADD_ARRIVAL_INFO_TO_NOTIFICATION_BAR,
            ),
        ) { menuItemId ->
            when (menuItemId) {
                // Each action pairs the tapped route with this bus stop.
                MenuItem.START_ROUTE_INFO_ACTIVITY.id -> KoreaBusApplication.startActivityFor(route, this.item, this)
                MenuItem.ADD_ARRIVAL_INFO_TO_BOOKMARK.id -> showDialogToAddToBookmark(BusStopRouteArrival(this.item, route))
                MenuItem.ADD_ARRIVAL_INFO_TO_NOTIFICATION_BAR.id -> KoreaBusApplication.addArrivalInfoToNotificationBar(this, BusStopRouteArrival(this.item, route))
                else -> {}
            }
            // Any menu id is reported as handled, including ones that match no action.
            true
        }
    }
}
