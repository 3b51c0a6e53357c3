/*
 * Adapts a bus stop to the data provider registered for its area. Each request converts this stop
 * (and a route, where given) with V2C, calls the provider and converts the result back to the app
 * models. Arrival info for one route is tried in three steps: a direct provider query, then the
 * full arrival list filtered to that route, then, in listed areas only, departed-bus info.
 */
package net.velrotor.koreabusappcore

import net.velrotor.koreabusappcore.model.ArrivalInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.dataprovider.loadLeavedBusInfoOf
import net.velrotor.kotlin.koreabus.model.Area

internal class BusStopV2Support : BusStop() {
    /**
     * Areas where loadLeavedBusInfoOf is tried as the last step of requestArrivalInfo; only
     * Area.GYEONGGI is listed.
     */
    private val leavedBusInfoAvailableAreas
            = listOf(Area.GYEONGGI)

    /**
     * Looked up again on every access using the current area, so changing area switches provider;
     * it throws IllegalStateException when no provider is registered for the area.
     */
    private val dataProvider: DataProvider
        get() = V2C.dataProviders[area] ?:
            throw IllegalStateException("data provider is not exists.")

    override fun isRouteListContainsArrivalInfos(): Boolean
            = dataProvider.isRoutesContainsArrivalInfos()

    override fun requestRouteList(context: KoreaBusContext): List<Route>
            = V2C.v1Routes(dataProvider.loadRoutesOf(
            busStop = V2C.v2(this)
        ))

    override fun requestArrivalInfoList(context: KoreaBusContext): List<Route>
            = V2C.v1Routes(dataProvider.loadArrivalInfosOf(
            busStop = V2C.v2(this)
        ))

    override fun requestArrivalInfo(context: KoreaBusContext, route: Route): List<ArrivalInfo>? {
        val result = dataProvider.loadArrivalInfosOf(
            busStop = V2C.v2(this),
            route = V2C.v2(route)
        )

        // Only a non-empty value returns here; an empty or null value, or another exception type,
        // goes on to the later steps.
        if (result.value?.isNotEmpty() == true) {
            return V2C.v1ArrivalInfo(result)
        } else if (result.exception is NotSupportedException)  {
            // Fall back to the full arrival list and merge the entries of the requested route
            val routes = requestArrivalInfoList(context).filter { it == route }

            if (routes.isNotEmpty()) {
                // Every matching route is merged into the first one, which is changed in place.
                // For matches A, B and C this runs A.merge(B) and then A.merge(C), and returns A's
                // arrival infos.
                return routes
                    .reduce { first: Route, second: Route ->
                        first.merge(second)
                        first
                    }.arrivalInfos
            }
        }

        // Also reached when the fallback found no matching route. Only the first converted entry
        // is kept, wrapped in a one-item list, and the result is null when the provider gives no
        // value.
        if (leavedBusInfoAvailableAreas.contains(area)) {
            return dataProvider.loadLeavedBusInfoOf(
                busStop = V2C.v2(this),
                route = V2C.v2(route)
            ).value?.map { V2C.v1(it) }?.firstOrNull()?.let { listOf(it) }
        }

        return null
    }

    override fun isSupportArrivalInfoList(): Boolean
            = true
}
