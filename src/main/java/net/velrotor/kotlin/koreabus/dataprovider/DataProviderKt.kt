/*
 * Loads a route's stops and arrival data, then scans forward from the given stop for the first
 * stop with arrival information and returns it as one departed-bus entry. A failure in either load
 * is returned as the result's exception.
 */
@file:JvmName("DataProviderKt")

package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.CurrentBusStopNotFoundException
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.replaceArrivalInfos

/**
 * 현재 정류장부터 노선을 따라가며 도착 정보가 있는 첫 정류장을 찾아, 이미 떠난 버스 정보로 돌려준다.
 */
fun DataProvider.loadLeavedBusInfoOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
    val busStops = arrayListOf<BusStop>()
    val busStopsResult = loadBusStopsOf(route)
    // A failed stop load ends here and passes its exception on unchanged.
    busStopsResult.exception?.let { return Result(it) }
    busStops.addAll(busStopsResult.value!!.list)
    val arrivalInfoBusStops = arrayListOf<BusStop>()
    val arrivalInfoResult = loadArrivalInfosOf(route)
    arrivalInfoResult.exception?.let { return Result(it) }
    arrivalInfoBusStops.addAll(arrivalInfoResult.value!!.list)
    busStops.toTypedArray().replaceArrivalInfos(arrivalInfoBusStops.toTypedArray())

    // Matching uses equals, and a stop absent from the route gives a not-found exception result.
    val currentBusStopIdx = busStops.indexOf(busStop).takeIf { it >= 0 } ?: return Result(CurrentBusStopNotFoundException())

    var i = currentBusStopIdx
    val count = busStops.size
    while (i < count) {
        val b = busStops[i]
        if (i < currentBusStopIdx) {
            i++
            continue
        }
        if (b.arrivalInfos.isNotEmpty()) {
            return Result(listOf(Route.ArrivalInfo().apply {
                // This is zero or negative: current index 2 and a hit at index 4 give -2.
                estimatedBusStopCount = currentBusStopIdx - i
                currentBusStop = b
                leaved = true
            }))
        }
        i++
    }
    // No stop at or after the current one had arrival info.
    return Result(emptyList())
}
