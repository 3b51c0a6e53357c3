/*
 * Checks the Sejong provider against the SEJONG data set, using fixed names, IDs and times. It
 * covers a stop's routes and arrivals, a route's stops, bus positions and timetable, and the
 * scraper's INSERT output. The route test first asks the live route search for the entry it then
 * uses as the route's meta, so it depends on that server answering.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SejongServerTest {
    private val data = DataSet.area("SEJONG")
    private val provider get() = V2C.dataProviders[Area.SEJONG]!!

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        // 세종역: route 100's bus stands at 세종터미널, 2 stops away; route 201's at 세종역 itself
        val stop = data.stop("600003")!!
        // No short stop ID is set, so the lookups go by busStopID alone.
        val busStop = BusStop().apply { area = Area.SEJONG; busStopID = stop.id; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        assertEquals(listOf("100", "201"), routes.value!!.list.map { it.name })
        assertEquals(listOf("세종", "일반"), routes.value!!.list.map { it.type })
        assertEquals(listOf("세종역", "세종시청"), routes.value!!.list.map { it.lastBusStopName })

        // If two arrivals share a route ID, associateBy keeps the last one.
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associateBy { it.routeID }
        val coming = arrivals.getValue("6000001").arrivalInfos.single()
        assertEquals(2, coming.estimatedBusStopCount)
        // Two stops at two minutes each gives 2 * 120 = 240 seconds.
        assertEquals(240, coming.estimatedSeconds)
        assertEquals("세종터미널", coming.currentBusStop!!.name)
        val here = arrivals.getValue("6000002").arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        assertEquals(true, here.isWillArriveSoon)
        assertEquals("세종역", here.currentBusStop!!.name)

        // An unknown stop gives an empty list, not an error.
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.SEJONG; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // This local shadows the data set, so from here on data is the route.
        val data = data.route("6000001")!!
        // the route as the app database has it: meta holds the times the scraper kept from the route search
        val entry = HTTPRequestUtility.instance.requestSync("https://bis.sejong.go.kr/mobile/traffic/searchBusRoute.do", "POST",
            mapOf("busRoute" to data.name), null, null, "utf-8", true).value!!.toJsonObjectOrNull()!!
            .getAsJsonArray("busRouteList").map { it.asJsonObject }.single { it["route_id"].asString == data.id }
        val route = Route().apply { area = Area.SEJONG; routeID = data.id; name = data.name; meta = entry }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("세종터미널", "세종시청", "세종역"), stops.map { it.name })
        assertEquals(listOf("6001", "6002", "6003"), stops.map { it.shortBusStopID })
        assertEquals(127.292, stops[1].longitude!!, 1e-9)

        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // Only the stop holding the route's one bus comes back, not all three stops.
        assertEquals(listOf("600001"), positions.map { it.busStopID })
        assertEquals("세종70자6000", positions.single().arrivalInfos.single().busNumber)
        assertEquals(BusStop.ArrivalInfo.State.arrived, positions.single().arrivalInfos.single().state)

        val info = provider.loadInfoOf(route).value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // 05:30 is 330 minutes, and 330 * 60,000 = 19,800,000 ms.
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        // 23:00 is 1,380 minutes, or 82,800,000 ms.
        assertEquals(23 * 60 * 60_000L, time.endTime)
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // The lambdas give the expected row text for each route and stop. routes holds the written
        // route lines, and err is the text that must stay blank.
        val scraped = scrapedInserts("SEJONG", route = { listOf(it.row) }, stop = { listOf(it.row) })
        // A count of exactly 1 catches a route that is written twice.
        assertEquals(1, scraped.routes.count { "'6000001', '100', '세종'" in it })
        assertEquals(1, scraped.routes.count { "'6000002', '201', '일반'" in it })
        // The stored meta JSON must keep the route's start time.
        assertTrue(scraped.routes.any { "\"start_time\":\"05:30\"" in it })
        assertTrue(scraped.err, scraped.err.isBlank())
    }
}
