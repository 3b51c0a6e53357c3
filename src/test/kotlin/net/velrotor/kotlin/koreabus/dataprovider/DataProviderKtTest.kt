/*
 * Tests loadLeavedBusInfoOf, the DataProvider function that finds a bus that has already passed a
 * given stop. It uses a fake provider for a four-stop Gyeonggi route A-B-C-D. The fake puts one
 * bus on a stop through loadArrivalInfosOf(route) and can make loadBusStopsOf return a given
 * exception. Its stop-based loads and route info report NotSupportedException. The cases show: a
 * bus beyond the stop gives a negative stop count, a bus at the stop gives zero, and only earlier
 * buses give an empty list. An unknown stop and a failed load each give an exception.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.CurrentBusStopNotFoundException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataProviderKtTest {
    private fun stop(id: String) = BusStop().apply { area = Area.GYEONGGI; busStopID = id }

    /** A route A-B-C-D whose only bus stands at [busAt]. */
    private class RouteOfFourStops(val busAt: String?, val failure: Exception? = null) : DataProvider {
        override fun isRoutesContainsArrivalInfos() = true
        override fun isBusStopsContainsArrivalInfos() = true
        override fun isBusStopsArrivalInfosAvailable() = true
        /**
         * With a failure set, the stop list load returns it instead of stops.
         */
        override fun loadBusStopsOf(route: Route): Result<BusStops> = failure?.let { Result(it) }
            ?: Result(BusStops(listOf("A", "B", "C", "D").map { id ->
                BusStop().apply { area = Area.GYEONGGI; busStopID = id }
            }.toMutableList()))
        /**
         * Reloads the stops and adds one empty arrival to the stop whose id equals busAt. A null
         * busAt leaves every stop without a bus.
         */
        override fun loadArrivalInfosOf(route: Route): Result<BusStops> = Result(BusStops(loadBusStopsOf(route).value!!.list.onEach {
            if (it.busStopID == busAt) it.arrivalInfos.add(BusStop.ArrivalInfo())
        }))
        override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = Result(NotSupportedException())
        override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> = Result(NotSupportedException())
        override fun loadRoutesOf(busStop: BusStop): Result<Routes> = Result(NotSupportedException())
        override fun loadInfoOf(route: Route): Result<List<InfoElement>> = Result(NotSupportedException())
    }

    @Test
    fun leavedBusIsTheFirstBusFromTheCurrentStopOn() {
        // From B, the bus at D is two stops on, so the count is -2 with leaved set and D as the
        // current stop.
        val info = RouteOfFourStops("D").loadLeavedBusInfoOf(stop("B"), Route()).value!!.single()
        assertEquals(true, info.leaved)
        assertEquals(-2, info.estimatedBusStopCount)
        assertEquals("D", info.currentBusStop?.busStopID)
        // A bus standing at the stop itself counts as 0.
        assertEquals(0, RouteOfFourStops("B").loadLeavedBusInfoOf(stop("B"), Route()).value!!.single().estimatedBusStopCount)
    }

    @Test
    fun leavedBusFailsOrIsEmptyWhereNoneCanBeFound() {
        // The only bus is at A, before B, so nothing has left B. The result is an empty list, not
        // a failure.
        assertEquals(emptyList<Route.ArrivalInfo>(), RouteOfFourStops("A").loadLeavedBusInfoOf(stop("B"), Route()).value)
        // X is not on the route, so the current stop cannot be placed.
        assertTrue(RouteOfFourStops("D").loadLeavedBusInfoOf(stop("X"), Route()).exception is CurrentBusStopNotFoundException)
        val failure = RouteException()
        // The provider's own exception is returned as it is.
        assertEquals(failure, RouteOfFourStops("D", failure).loadLeavedBusInfoOf(stop("B"), Route()).exception)
    }
}
