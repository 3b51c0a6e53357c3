/*
 * Runs the Cheonan provider against the CHEONAN fixture and against its.cheonan.go.kr. The stop
 * test compares routes, their ends, arrival counts, seconds, the bus's current stop and its
 * number. The route test reads stops with their buses through loadArrivalInfosOf. It then fetches
 * the route list with a POST and stores the matching row as route.meta; only after that does it
 * call loadInfoOf for times, the departure count and the timetable link.
 */
package replacement

import com.google.gson.JsonObject
import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class CheonanServerTest {
    private val data = DataSet.area("CHEONAN")
    private val provider get() = V2C.dataProviders[Area.CHEONAN]!!

    @Test
    fun aStopsRoutesAndArrivals() {
        val stop = data.stop("510003")!!
        val busStop = BusStop().apply { area = Area.CHEONAN; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // These are compared as sets of id–name pairs, so the server's order does not matter.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.map { it.routeID to it.name }.toSet())
        val r110 = routes.single { it.name == "110" }
        // Route 110's ends are read from the reply's first and last stop names.
        assertEquals("천안터미널" to "천안역", r110.firstBusStopName to r110.lastBusStopName)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // 110: the bus at 천안시청 is one stop away; 211 starts here, its bus standing at the stop
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        // These two checks pin the fixture so the cases below mean what they claim: 110 one stop
        // away, 211 zero.
        assertEquals(1, expected.getValue("110").stopCount)
        assertEquals(0, expected.getValue("211").stopCount)
        val next = arrivals.single { it.name == "110" }.arrivalInfos.single()
        assertEquals(1, next.estimatedBusStopCount)
        assertEquals(expected.getValue("110").seconds, next.estimatedSeconds)
        // The current stop is where the bus stands, one stop before the asked stop.
        assertEquals("천안시청", next.currentBusStop!!.name)
        assertEquals(expected.getValue("110").bus.number, next.busNumber)
        // The direction is the whole route, its stop names joined by hyphens.
        assertEquals("천안터미널-천안시청-천안역", arrivals.single { it.name == "110" }.direction)
        val here = arrivals.single { it.name == "211" }.arrivalInfos.single()
        // With zero stops to go, the arrival counts as arriving soon.
        assertEquals(true, here.isWillArriveSoon)
        assertEquals(0, here.estimatedBusStopCount)

        // An unknown stop id yields an empty list, not an error.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.CHEONAN; busStopID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("5100001")!!
        val route = AppRoute().apply { area = Area.CHEONAN; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // The first stop's latitude must be parsed to within 1e-9 of 36.8151.
        assertEquals(36.8151, stops[0].latitude!!, 1e-9)
        // Each stop index has at most one fixture bus. listOfNotNull makes the expected list empty
        // where no bus stands, so those stops must have no arrivals.
        stops.forEachIndexed { index, stop ->
            val bus = dataRoute.buses.singleOrNull { it.at == index }
            assertEquals(listOfNotNull(bus?.number), stop.arrivalInfos.map { it.busNumber })
            if (bus != null) {
                assertEquals(BusStop.ArrivalInfo.State.arrived, stop.arrivalInfos.single().state)
                // A low-floor bus is flagged true; otherwise isLowBus must be null rather than
                // false.
                assertEquals(if (bus.lowFloor) true else null, stop.arrivalInfos.single().isLowBus)
            }
        }

        // the info comes from the route's meta, the route list's row as the scraper stores it
        route.meta = HTTPRequestUtility.instance.requestSync<JsonObject>("https://its.cheonan.go.kr/bis/getRouteList.do", "POST",
            mapOf("searchKeyword" to dataRoute.name), null, null, "utf-8", true).value!!["resultList"].asJsonArray
            .map { it.asJsonObject }.single { it["ROUTE_ID"].asString == dataRoute.id }
        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 3_600_000L, time.endTime)
        // 05:30 to 23:00 every 12 minutes
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
        val timetable = info.filterIsInstance<TextElement>().single().value!!
        // The timetable is a link built from the route name and its first time, with 05:30
        // URL-encoded so the colon becomes %3A.
        assertTrue(timetable, timetable.startsWith("https://its.cheonan.go.kr/bis/showBusTimeTable.do?routeName=110&"))
        assertTrue(timetable, "fstTime=05%3A30" in timetable)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // each stop once, though 천안시청 and 천안역 lie on both routes
        scrapedInserts("CHEONAN", route = { listOf("'${data.stopsOf(it).joinToString("-") { stop -> stop.name }}'") })
    }
}
