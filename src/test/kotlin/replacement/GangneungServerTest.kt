/*
 * Checks the Gangneung provider against the GANGNEUNG data set. It covers the routes at a stop,
 * with their company subtitle and next bus, and one route's stops, bus positions and single
 * operating-time element. The app's Route is imported as AppRoute. A route's stops are taken from
 * loadArrivalInfosOf alone.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class GangneungServerTest {
    private val data = DataSet.area("GANGNEUNG")
    private val provider get() = V2C.dataProviders[Area.GANGNEUNG]!!

    @Test
    fun aStopsRoutesAndTheirNextBus() {
        val stop = data.stop("708002")!!
        val busStop = BusStop().apply { area = Area.GANGNEUNG; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id to it.name }, routes.map { it.routeID to it.name })
        // subtitleComponents in the route meta is a JSON array whose first element is the company
        // name.
        assertEquals("강릉교통", routes[0].meta!!["subtitleComponents"].asJsonArray[0].asString)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // 280's bus is one stop before, at 강릉역; 180's second bus stands at the stop
        val coming = arrivals.single { it.name == "280" }.arrivalInfos.single()
        assertEquals(1, coming.estimatedBusStopCount)
        assertEquals(120, coming.estimatedSeconds)
        assertEquals("강릉역", coming.currentBusStop!!.name)
        val here = arrivals.single { it.name == "180" }.arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        assertEquals("강릉시청", here.currentBusStop!!.name)
        // Each expected arrival's seconds must match the single arrival of the route with the same
        // id.
        for (expected in data.arrivalsAt(stop))
            assertEquals(expected.seconds, arrivals.single { it.routeID == expected.route.id }.arrivalInfos.single().estimatedSeconds)

        // Stop id "0" gives an empty list, not an exception.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GANGNEUNG; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("7080001")!!
        // type is set along with id and name.
        val route = AppRoute().apply { area = Area.GANGNEUNG; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        // Stops come in route order, each carrying the buses that stand at it.
        val stops = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("강릉터미널", "강릉시청", "강릉역"), stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // There are buses at the first two stops and none at the last.
        assertEquals(listOf(listOf("강릉70자1801"), listOf("강릉70자1802"), emptyList()), stops.map { s -> s.arrivalInfos.map { it.busNumber } })
        assertEquals(BusStop.ArrivalInfo.State.arrived, stops[0].arrivalInfos.single().state)

        val time = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!.filterIsInstance<TimeElement>().single()
        // 05:30 is 19,800,000 ms, and 23:00 is 23 * 3,600,000 = 82,800,000 ms.
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 3_600_000L, time.endTime)
    }
}
