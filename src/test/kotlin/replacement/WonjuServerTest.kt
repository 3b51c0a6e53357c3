/*
 * Checks the Wonju data provider against the shared data set. One test takes a stop and checks its
 * routes and next-bus arrivals. The other takes a route and checks its stops, coordinates, bus
 * numbers and timetable. Most expected values are read from DataSet.area("WONJU"), so the provider
 * must match that data, with a few fixed spot checks that do not depend on it.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class WonjuServerTest {
    private val data = DataSet.area("WONJU")
    /**
     * A getter, so the provider map is read on each use; the !! fails the test at once if no
     * provider is registered for WONJU.
     */
    private val provider get() = V2C.dataProviders[Area.WONJU]!!

    @Test
    fun aStopsRoutesAndTheirNextBus() {
        val stop = data.stop("709002")!!
        val busStop = BusStop().apply { area = Area.WONJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        // Asserting a null exception before value!! makes a failed load show its error rather than
        // a bare null-pointer failure.
        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Order matters here: routes must come back in the data set's order for this stop,
        // compared as id, name and type.
        assertEquals(data.routesAt(stop).map { Triple(it.id, it.name, it.type) }, routes.map { Triple(it.routeID, it.name, it.type) })
        // Spot check: exactly two routes serve this stop, one of each type, in this order.
        assertEquals(listOf("일반", "공영"), routes.map { it.type })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        for (expected in data.arrivalsAt(stop)) {
            // single fails if a route appears twice or carries more than one arrival, so each
            // route must report exactly one upcoming bus.
            val info = arrivals.single { it.routeID == expected.route.id }.arrivalInfos.single()
            assertEquals(expected.stopCount, info.estimatedBusStopCount)
            assertEquals(expected.seconds, info.estimatedSeconds)
        }
        assertEquals(1, arrivals.single { it.name == "290" }.arrivalInfos.single().estimatedBusStopCount)

        // An unknown stop ID must give an empty list, not an exception or a null value.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.WONJU; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("7090001")!!
        val route = AppRoute().apply { area = Area.WONJU; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("원주터미널", "원주시청", "원주역"), stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.id to it.shortId }, stops.map { it.busStopID to it.shortBusStopID })
        assertEquals(37.3422, stops[0].latitude!!, 1e-9)
        assertEquals(127.9202, stops[0].longitude!!, 1e-9)
        // One list per stop: a bus at each of the first two stops and none at the last, so buses
        // are listed at the stop they are at.
        assertEquals(listOf(listOf("원주70자1901"), listOf("원주70자1902"), emptyList()), stops.map { s -> s.arrivalInfos.map { it.busNumber } })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val weekday = info.filterIsInstance<TimeElement>().single { it.condition == DayCondition.weekday }
        // Times are milliseconds since midnight: 05:30 is 330 × 60,000 = 19,800,000, and 23:00 is
        // 82,800,000.
        assertEquals((5 * 60 + 30) * 60_000L, weekday.startTime)
        // The holiday count of 88 follows from 05:30 to 23:00 being 1,050 minutes, with departures
        // at 0, 12, … 1,044 minutes.
        assertEquals(23 * 3_600_000L, weekday.endTime)
        // every 12 minutes from 05:30 to 23:00
        assertEquals(88, info.filterIsInstance<CountElement>().single { it.condition == DayCondition.holiday }.count)
    }
}
