/*
 * A BusStop whose route and arrival requests are answered by a DataProvider looked up by the
 * stop's area in V2C.dataProviders. The stop and routes are converted with V2C.v2, and results
 * come back through V2C's v1 functions. If no provider is registered for the area, error throws
 * IllegalStateException when the provider is first needed. requestArrivalInfo tries several
 * sources in order before returning null.
 */
package net.velrotor.incheonbuscore

import net.velrotor.incheonbuscore.model.ArrivalInfo
import net.velrotor.incheonbuscore.model.BusStop
import net.velrotor.incheonbuscore.model.Route
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.dataprovider.loadLeavedBusInfoOf
import net.velrotor.kotlin.koreabus.model.Area

class BusStopV2Support : BusStop() {

    private val leavedBusInfoAvailableAreas = listOf(Area.GYEONGGI)

    private val dataProvider: DataProvider
        get() = V2C.dataProviders[area] ?: error("data provider is not exists.")

    override val isRouteListContainsArrivalInfos: Boolean
        get() = dataProvider.isRoutesContainsArrivalInfos

    override fun requestRouteList(context: KoreaBusContext): List<Route> {
        return V2C.v1Routes(dataProvider.loadRoutesOf(V2C.v2(this@BusStopV2Support)))
    }

    override fun requestArrivalInfoList(context: KoreaBusContext): List<Route> {
        return V2C.v1Routes(dataProvider.loadArrivalInfosOf(V2C.v2(this@BusStopV2Support)))
    }

    override fun requestArrivalInfo(context: KoreaBusContext, route: Route): List<ArrivalInfo>? {
        // A non-empty direct result for this one route wins. An empty or null value falls through
        // to the other sources.
        val arrivalInfos = dataProvider.loadArrivalInfosOf(V2C.v2(this@BusStopV2Support), V2C.v2(route))
        if (!arrivalInfos.value.isNullOrEmpty()) {
            return V2C.v1ArrivalInfo(arrivalInfos)
        }

        // Fall back to the stop's full arrival list and merge the entries of this route.
        if (arrivalInfos.exception is NotSupportedException) {
            // Only NotSupportedException leads to this step. It loads the whole stop's arrival
            // list and keeps the entries equal to route.
            val routes = requestArrivalInfoList(context)
                .filter { it == route }

            if (routes.isNotEmpty()) {
                // reduce merges into the first match in place. With matches A, B and C it runs
                // A.merge(B), then A.merge(C), and returns A.arrivalInfos.
                return routes
                    .reduce { acc, next -> acc.merge(next); acc }
                    .arrivalInfos
            }
        }

        // Only for GYEONGGI. A null or empty converted result returns null; otherwise only the
        // first entry is returned, as a one-element list.
        if (area in leavedBusInfoAvailableAreas) {
            val result = dataProvider
                .loadLeavedBusInfoOf(V2C.v2(this@BusStopV2Support), V2C.v2(route))
                .value
                ?.map { V2C.v1(it) }
                ?.takeIf { it.isNotEmpty() }
                ?: return null

            return listOf(result.first())
        }

        return null
    }


    override val isSupportArrivalInfoList: Boolean
        get() = true
}
