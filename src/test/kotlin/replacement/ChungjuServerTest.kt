/*
 * Tests the Chungju provider over the CHUNGJU fixture. Here loadRoutesOf on a stop already carries
 * each route's next arrival, so the stop test reads arrivals from the routes and only checks that
 * loadArrivalInfosOf gives the same route order. The route test compares stops and coordinates,
 * then bus positions sorted by stop index, then the info elements. The scraper test looks for the
 * via-stop text in route 140's line.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class ChungjuServerTest {
    private val data = DataSet.area("CHUNGJU")
    private val provider get() = V2C.dataProviders[Area.CHUNGJU]!!

    @Test
    fun aStopsRoutesWithTheirArrivals() {
        val stop = data.stop("540003")!!
        val busStop = BusStop().apply { area = Area.CHUNGJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // These are compared as sets of id–name pairs, so the order is free.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.map { it.routeID to it.name }.toSet())
        // 140: its bus at 충주시청 is one stop away; 241 starts here, its bus standing at the stop
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        val next = routes.single { it.name == "140" }.arrivalInfos.single()
        assertEquals(expected.getValue("140").stopCount, next.estimatedBusStopCount)
        assertEquals(expected.getValue("140").seconds, next.estimatedSeconds)
        // A bus one stop away leaves isWillArriveSoon null, not false.
        assertEquals(null, next.isWillArriveSoon)
        val here = routes.single { it.name == "241" }.arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        // With 0 stops to go, the flag is true.
        assertEquals(true, here.isWillArriveSoon)

        // Both calls must return the same routes in the same order.
        assertEquals(routes.map { it.routeID }, provider.loadArrivalInfosOf(busStop).value!!.list.map { it.routeID })
        // An unknown stop id must give an empty list, not an error.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.CHUNGJU; busStopID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("5400001")!!
        val route = AppRoute().apply { area = Area.CHUNGJU; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // The first stop's latitude must be parsed to within 1e-9 of 36.991.
        assertEquals(36.991, stops[0].latitude!!, 1e-9)

        val buses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // The reply lists only stops holding a bus, in route order, so the fixture buses are
        // sorted by stop index before comparing. Each bus maps to the stop id and short id at its
        // index.
        val expected = dataRoute.buses.sortedBy { it.at }
        assertEquals(expected.map { dataRoute.stops[it.at] }, buses.map { it.busStopID })
        assertEquals(expected.map { data.stopsOf(dataRoute)[it.at].shortId }, buses.map { it.shortBusStopID })
        assertEquals(expected.map { it.number }, buses.map { it.arrivalInfos.single().busNumber })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        // The section must be the first info element, not merely present; the cast fails
        // otherwise.
        val section = info.first() as SectionElement
        assertEquals("충주터미널" to "충주역", section.firstBusStop!!.name to section.lastBusStop!!.name)
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 3_600_000L, time.endTime)
        // The single operating time must apply to weekdays.
        assertEquals(DayCondition.weekday, time.condition)
        // 05:30 to 23:00 every 12 minutes
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // The expected fragment per route is its quoted ends.
        val scraped = scrapedInserts("CHUNGJU", route = { listOf("'${data.ends(it)}'") })
        // 140 runs through 충주시청 between its ends
        assertTrue("충주시청 경유" in scraped.routes.single { "'5400001'" in it })
    }
}
