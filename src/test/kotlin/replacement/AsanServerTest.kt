/*
 * Checks the Asan provider taken from V2C.dataProviders against the fixed DataSet for ASAN. For
 * stop 아산역 it checks the routes through it and their arrivals, which follow from where each
 * route's bus stands. For route 190 it checks the stops, the bus position and the info elements.
 * It also checks that the scraper writes each route once with nothing on its error output.
 * provider is a getter, so each use looks the map up again.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AsanServerTest {
    private val data = DataSet.area("ASAN")
    private val provider get() = V2C.dataProviders[Area.ASAN]!!

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        // 아산역: route 190's (low floor) bus stands at 아산터미널, 2 stops away; route 291's at 아산역 itself
        val stop = data.stop("590003")!!
        val busStop = BusStop().apply { area = Area.ASAN; busStopID = stop.id; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        // The routes come in data order, with their names, types and first stops taken from the
        // data.
        assertEquals(listOf("190", "291"), routes.value!!.list.map { it.name })
        assertEquals(listOf("간선", "순환"), routes.value!!.list.map { it.type })
        assertEquals(listOf("아산터미널", "아산역"), routes.value!!.list.map { it.firstBusStopName })

        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associateBy { it.routeID }
        // Route 190's single arrival. Two stops away gives 240 seconds, that is 120 seconds per
        // stop.
        val coming = arrivals.getValue("5900001").arrivalInfos.single()
        assertEquals(2, coming.estimatedBusStopCount)
        assertEquals(240, coming.estimatedSeconds)
        assertEquals("아산터미널", coming.currentBusStop!!.name)
        assertEquals(true, coming.isLowBus)
        // Route 291's bus stands at the stop itself: 0 stops, arriving soon and not low floor.
        val here = arrivals.getValue("5900002").arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        assertEquals(true, here.isWillArriveSoon)
        assertEquals(false, here.isLowBus)

        // An unknown stop gives an empty list, not a failure.
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.ASAN; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        val route = Route().apply { area = Area.ASAN; routeID = "5900001"; name = "190" }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("아산터미널", "아산시청", "아산역"), stops.map { it.name })
        assertEquals(listOf("5901", "5902", "5903"), stops.map { it.shortBusStopID })
        // Latitude is compared within 1e-9.
        assertEquals(36.7938, stops[1].latitude!!, 1e-9)

        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // Only one stop carries a bus, so positions has a single entry.
        assertEquals(listOf("590001"), positions.map { it.busStopID })
        assertEquals("아산70자5900", positions.single().arrivalInfos.single().busNumber)
        assertEquals(true, positions.single().arrivalInfos.single().isLowBus)

        val info = provider.loadInfoOf(route).value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("아산터미널", section.firstBusStop!!.name)
        assertEquals("아산역", section.lastBusStop!!.name)
        val times = info.filterIsInstance<TimeElement>().associateBy { it.from }
        // 5:30 in milliseconds is (5 × 60 + 30) × 60000 = 19800000, and 23:00 is 82800000.
        assertEquals((5 * 60 + 30) * 60_000L, times.getValue(From.startingPoint).startTime)
        assertEquals(23 * 60 * 60_000L, times.getValue(From.startingPoint).endTime)
        // from the ending point: 2 stops later
        assertEquals((5 * 60 + 34) * 60_000L, times.getValue(From.endingPoint).startTime)
        // One count per direction, both 88.
        assertEquals(listOf(88, 88), info.filterIsInstance<CountElement>().map { it.count })
        // 12 minutes is 720000 milliseconds.
        assertEquals(12 * 60_000L, info.filterIsInstance<IntervalElement>().single().min)
        val company = info.filterIsInstance<CompanyElement>().single()
        assertEquals("아산교통", company.name)
        assertEquals("041-000-0100", company.phoneNumber)
        // One text element ends with the route's id as a query parameter.
        assertTrue(info.filterIsInstance<TextElement>().any { it.value!!.endsWith("auto_route_id=5900001") })
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Maps each scraped route and stop to its row. The checks below count insert statements
        // holding a route's id, name and type.
        val scraped = scrapedInserts("ASAN", route = { listOf(it.row) }, stop = { listOf(it.row) })
        assertEquals(1, scraped.routes.count { "'5900001', '190', '간선'" in it })
        assertEquals(1, scraped.routes.count { "'5900002', '291', '순환'" in it })
        // The error output is the failure message, so anything written there is shown.
        assertTrue(scraped.err, scraped.err.isBlank())
    }
}
