/*
 * Checks the JINJU provider against the JINJU data set: a stop's routes and each one's next bus, a
 * route's stops with their buses and service times, and the scraper's inserts. For a route,
 * loadArrivalInfosOf alone supplies the stop list with names, ids, direction, coordinates and
 * buses.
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

class JinjuServerTest {
    private val data = DataSet.area("JINJU")
    private val provider get() = V2C.dataProviders[Area.JINJU]!!

    @Test
    fun aStopsRoutesAndTheirNextBus() {
        val stop = data.stop("710002")!!
        val busStop = BusStop().apply { area = Area.JINJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Compared as sets of id and name pairs, so order and duplicates are ignored.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.map { it.routeID to it.name }.toSet())

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        for (expected in data.arrivalsAt(stop)) {
            // Each expected arrival must match exactly one route entry holding exactly one
            // arrival.
            val info = arrivals.single { it.routeID == expected.route.id }.arrivalInfos.single()
            assertEquals(expected.stopCount, info.estimatedBusStopCount)
            assertEquals(expected.seconds, info.estimatedSeconds)
            assertEquals(expected.bus.number, info.busNumber)
        }
        // 200's bus is one stop before, at 진주역
        assertEquals("진주역", arrivals.single { it.name == "200" }.arrivalInfos.single().currentBusStop!!.name)

        // Only the short id is set on this unknown stop.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.JINJU; shortBusStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("7100001")!!
        val route = AppRoute().apply { area = Area.JINJU; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("진주터미널", "진주시청", "진주역"), stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.id to it.shortId }, stops.map { it.busStopID to it.shortBusStopID })
        // The direction names the next stop on the route.
        assertEquals("진주시청 방면", stops[0].direction)
        assertEquals(35.18, stops[0].latitude!!, 1e-9)
        // Buses stand at the first two stops; the last has none.
        assertEquals(listOf(listOf("진주70자1001"), listOf("진주70자1002"), emptyList()), stops.map { s -> s.arrivalInfos.map { it.busNumber } })
        assertEquals(true, stops[0].arrivalInfos.single().isLowBus)

        val time = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        // 23:00 is 23 hours of 3,600,000 ms, so 82,800,000 ms.
        assertEquals(23 * 3_600_000L, time.endTime)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // Beyond checkInserts' defaults, only each route line's 'first ~ last' is checked. err is
        // left to checkInserts' 'JINJU:' check.
        scrapedInserts("JINJU", route = { listOf("'${data.ends(it)}'") })
    }
}
