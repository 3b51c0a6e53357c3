/*
 * Checks the GYEONGJU data provider: a stop's routes, their types and arrivals, a route's stops,
 * bus positions and timetable, and the scraper's inserts. Route info depends on meta, so the
 * second test fetches the route's entry from the live route list and attaches it before calling
 * loadInfoOf, as a stored route would carry it.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GyeongjuServerTest {
    private val data = DataSet.area("GYEONGJU")
    private val provider get() = V2C.dataProviders[Area.GYEONGJU]!!

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        val stop = data.stop("703002")!!
        val busStop = BusStop().apply { area = Area.GYEONGJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
        // value!! is read with no exception check, so a failed call shows up as a null pointer.
        val routes = provider.loadRoutesOf(busStop).value!!.list
        assertEquals(listOf("130", "230"), routes.map { it.name })
        // the type is the route's waypoints after the first
        assertEquals(listOf("경주시청, 경주역", "경주시청"), routes.map { it.type })

        // 경주시청: 130's nearest bus stands there (곧 도착), 230's at 경주역 (1 stop, 2 minutes)
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associate { it.routeID to it.arrivalInfos.single() }
        // Keys come from the route ids, and single() above requires exactly one arrival per route
        // at this stop.
        with(arrivals.getValue("7030001")) {
            assertEquals(true, isWillArriveSoon); assertEquals(0, estimatedBusStopCount); assertEquals("경주70자1302", busNumber)
        }
        with(arrivals.getValue("7030002")) {
            assertEquals(1, estimatedBusStopCount); assertEquals(120, estimatedSeconds)
            assertEquals("경주역", currentBusStop!!.name); assertEquals("경주70자2301", busNumber)
        }
        // The unknown id "999" must give a value with an empty list.
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.GYEONGJU; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        val data = data.route("7030001")!!
        // meta as the scraper stores it: times and headway from the route list entry
        val meta = HTTPRequestUtility.instance.requestSync("https://its.gyeongju.go.kr/busLineListInfoAjax.do", "GET",
            null, null, null, "utf-8", true).value!!.toJsonObjectOrNull()!!.getAsJsonArray("searchList")
            .map { it.asJsonObject }.single { it["ROUTE_ID"].asLong.toString() == data.id }
        // meta must be set before loadInfoOf, since the times and headway below come from it.
        // ROUTE_ID is read as a long and turned back into a string, so the entry matches whether
        // it holds the id as a number or as text, and single fails on zero or several matches.
        val route = Route().apply { area = Area.GYEONGJU; routeID = data.id; name = data.name; this.meta = meta }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("경주터미널", "경주시청", "경주역"), stops.map { it.name })
        assertEquals(listOf("703001", "703002", "703003"), stops.map { it.busStopID })
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // One list per stop in route order: a bus at each of the first two stops and none at the
        // third.
        assertEquals(listOf(listOf("경주70자1301"), listOf("경주70자1302"), emptyList()), positions.map { s -> s.arrivalInfos.map { it.busNumber } })
        assertEquals(true, positions[0].arrivalInfos.single().isLowBus)

        val info = provider.loadInfoOf(route).value!!
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 60 * 60_000L, time.endTime)
        // The 12-minute headway arrives as the interval's max, matching the MAX_HEAD of 12 checked
        // in the scraped lines.
        assertEquals(12 * 60_000L, info.filterIsInstance<IntervalElement>().single().max)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Route rows carry the row plus the quoted type; stop rows carry the row alone.
        val scraped = scrapedInserts("GYEONGJU", route = { listOf("${it.row}, '${it.type}'") }, stop = { listOf(it.row) })
        assertTrue(scraped.lines.any { "\"MAX_HEAD\":\"12\"" in it })
    }
}
