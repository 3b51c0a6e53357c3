/*
 * Checks the Yeosu data provider against the data set. The first test checks a stop's routes with
 * their embedded arrivals, and that a request without a browser User-Agent fails. The second
 * checks a route's stops and buses. It then fetches the route's row from the its-bis route list
 * with a browser User-Agent, stores it as the route's meta, and checks the timetable elements
 * built from it.
 */
package replacement

import com.google.gson.JsonObject
import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class YeosuServerTest {
    private val data = DataSet.area("YEOSU")
    /**
     * A getter, so the provider map is read on each use; the !! fails the test if YEOSU has no
     * provider.
     */
    private val provider get() = V2C.dataProviders[Area.YEOSU]!!
    /**
     * A desktop browser User-Agent, sent only on the route-list request in the second test; the
     * arrival request in the first test passes null headers and must fail.
     */
    private val browser = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

    @Test
    fun aStopsRoutesWithTheirArrivals() {
        val stop = data.stop("530003")!!
        val busStop = BusStop().apply { area = Area.YEOSU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Compared as sets, so the order of the provider's routes is not checked here.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.map { it.routeID to it.name }.toSet())
        val r130 = routes.single { it.name == "130" }
        assertEquals("여수역 방면", r130.direction)
        // 130: its bus at 여수시청 is one stop away; 231 starts here, its bus standing at the stop
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        // The route's arrival must be exactly one bus, matching the data's stop count, seconds and
        // bus number.
        val next = r130.arrivalInfos.single()
        assertEquals(expected.getValue("130").stopCount, next.estimatedBusStopCount)
        assertEquals(expected.getValue("130").seconds, next.estimatedSeconds)
        assertEquals(expected.getValue("130").bus.number, next.busNumber)
        assertEquals("여수시청", next.currentBusStop!!.name)
        // 231's bus stands at this stop, so it must be flagged as arriving soon.
        assertEquals(true, routes.single { it.name == "231" }.arrivalInfos.single().isWillArriveSoon)

        // Arrivals must list the same routes, in the same order, as loadRoutesOf.
        assertEquals(routes.map { it.routeID }, provider.loadArrivalInfosOf(busStop).value!!.list.map { it.routeID })
        // An unknown stop ID gives an empty list, not an exception.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.YEOSU; busStopID = "1" }).value!!.list.isEmpty())
        // the host answers browsers only
        assertNotNull(HTTPRequestUtility.instance.requestSync("https://its.yeosu.go.kr/bus/getArrivalScheduleList", "POST",
            mapOf("stopId" to stop.id), null, null, "utf-8", true).exception)
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("5300001")!!
        val route = AppRoute().apply { area = Area.YEOSU; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        assertEquals(34.7604, stops[0].latitude!!, 1e-9)
        // Each stop must list at most one bus, the data bus whose index equals the stop's
        // position; singleOrNull fails if two buses share a stop.
        stops.forEachIndexed { index, stop ->
            val bus = dataRoute.buses.singleOrNull { it.at == index }
            assertEquals(listOfNotNull(bus?.number), stop.arrivalInfos.map { it.busNumber })
            // isLowBus must be true for a low-floor bus and null, not false, for any other bus.
            if (bus != null) assertEquals(if (bus.lowFloor) true else null, stop.arrivalInfos.single().isLowBus)
        }

        // the info comes from the route's meta: the its-bis route list's row
        route.meta = HTTPRequestUtility.instance.requestSync<JsonObject>("https://its.yeosu.go.kr/bus/getRouteList", "POST",
            mapOf("searchKeyword" to dataRoute.name), null, mapOf("User-Agent" to browser), "utf-8", true)
            .value!!["data"].asJsonObject["resultList"].asJsonArray.map { it.asJsonObject }.single { it["ROUTE_ID"].asString == dataRoute.id }
        // The meta is the getRouteList row whose ROUTE_ID equals the route's id; single fails
        // unless exactly one row of the keyword search matches.
        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // Times are milliseconds since midnight: 05:30 is 330 × 60,000 = 19,800,000.
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        // The three counts of 88 follow from 05:30 to 23:00 being 1,050 minutes, with departures
        // at 0, 12, … 1,044 minutes.
        assertEquals(23 * 3_600_000L, time.endTime)
        // 05:30 to 23:00 every 12 minutes
        // ALLOC_TIME's count, then T_ALLOC_TIME's weekday and weekend counts
        assertEquals(listOf(88, 88, 88), info.filterIsInstance<CountElement>().map { it.count })
    }
}
