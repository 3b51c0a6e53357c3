/*
 * Refreshes arrival times for one list item in the background. It marks the item as refreshing,
 * resolves its bus stop and route, and requests arrival info. It writes the result into the route,
 * then clears the flag and notifies the caller.
 */
package net.velrotor.android.koreabus.manager

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.activity.ItemViewModel
import net.velrotor.android.koreabus.model.setNegativeArrivalInfoIfEmpty
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.BusStopRouteArrival
import net.velrotor.koreabusappcore.model.Route

class ArrivalInfoLoading {
    companion object {
        fun loadArrivalInfo(
            store: MutableSet<Loading>,
            item: ItemViewModel,
            stateChanged: (() -> Unit)? = null,
            completion: (() -> Unit)? = null
        ) {
            // A call made while the item is already refreshing is ignored.
            if (item.refreshing) {
                return
            }

            item.refreshing = true

            stateChanged?.invoke()

            // item.raw must be either a Route whose associatedItem is a BusStop, or a
            // BusStopRouteArrival that supplies both.
            lateinit var busStop: BusStop
            lateinit var route: Route
            (item.raw as? Route)?.let {
                route = it
                busStop =
                    ((item.associatedItem as? BusStop) ?: throw IllegalStateException("item.associatedItem is null."))
            }

            val arrival = item.raw as? BusStopRouteArrival
            if (arrival != null) {
                busStop = arrival.busStop
                route = arrival.route
            }

            Loading("LoadArrivalInfo") {
                // When a DatabaseManager exists, the request uses the copies reloaded from the
                // database; otherwise it uses the item's own objects.
                val stop = DatabaseManager.instance?.reloadFromDatabase(busStop) ?: busStop
                val r = DatabaseManager.instance?.reloadFromDatabase(route) ?: route

                try {
                    val result = stop
                        .requestArrivalInfo(
                            KoreaBusApplication.compatibleContext,
                            r
                        )
                    // Results go into the original route, not the reloaded r; a null result leaves
                    // its list empty.
                    val r2 = route
                    r2.arrivalInfos.clear()
                    r2.arrivalInfos += result.orEmpty()
                } catch (e: Throwable) {
                    log.e(e, stop)
                }
            }.then {
                item.refreshing = false
                route.setNegativeArrivalInfoIfEmpty()
                stateChanged?.invoke()

                completion?.invoke()
            }.start(store)
        }
    }
}
