/*
 * Checks the Cheongju provider against the CHEONGJU fixture and m.dcbis.go.kr. The stop test
 * covers the routes at a stop with their direction, next-bus counts and seconds. The route test
 * covers one route's stops with their direction and bus, then its operating times and interval,
 * read from route meta. That meta must be set from a POST to the route list before loadInfoOf is
 * called.
 */
package replacement

import com.google.gson.JsonObject
import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class CheongjuTest {
    private val data = DataSet.area("CHEONGJU")
    private val provider get() = V2C.dataProviders[Area.CHEONGJU]!!


    @Test
    fun stopGivesItsRoutesAndTheNextBusOfEach() {
        val stop = data.stop("300002")!!
        val busStop = BusStop().apply { area = Area.CHEONGJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        // These are compared as sets of id–name pairs, so the reply's order is free.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.value!!.list.map { it.routeID to it.name }.toSet())
        // 502 goes on to 청주시청 ("청주시청 방면" on the server)
        assertEquals("청주시청", routes.value!!.list.first { it.name == "502" }.direction)

        val arrivals = provider.loadArrivalInfosOf(busStop)
        assertNull(arrivals.exception)
        // This pins the fixture to two arrivals, one for each route checked below.
        assertEquals(2, data.arrivalsAt(stop).size)
        for (expected in data.arrivalsAt(stop)) {
            val info = arrivals.value!!.list.single { it.routeID == expected.route.id }.arrivalInfos.single()
            assertEquals(expected.stopCount, info.estimatedBusStopCount)
            assertEquals(expected.seconds, info.estimatedSeconds)
        }
        // 120 seconds is the 2 minutes expected for 105's bus.
        assertEquals(120, arrivals.value!!.list.single { it.name == "105" }.arrivalInfos.single().estimatedSeconds)
    }

    @Test
    fun routeGivesItsStopsBusesAndInfo() {
        val data = data.route("310001")!!
        val route = AppRoute().apply { area = Area.CHEONGJU; routeID = data.id; name = data.name; type = data.type }

        val stops = provider.loadArrivalInfosOf(route)
        assertNull(stops.exception)
        assertEquals(listOf("청주대교", "상당공원", "청주시청"), stops.value!!.list.map { it.name })
        assertEquals(listOf("300001", "300002", "300003"), stops.value!!.list.map { it.busStopID })
        // A stop's direction names the next stop. Empty strings are mapped to null, so the last
        // stop, which has no next, compares as null.
        assertEquals(listOf("상당공원", "청주시청", null), stops.value!!.list.map { it.direction?.takeIf(String::isNotEmpty) })
        val bus = stops.value!!.list[0].arrivalInfos.single()
        assertEquals("5021", bus.busNumber)
        assertEquals(BusStop.ArrivalInfo.State.arrived, bus.state)
        // isLowBus must be false here, not null.
        assertEquals(false, bus.isLowBus)
        // Only the first stop, 청주대교, holds a bus.
        assertTrue(stops.value!!.list.drop(1).all { it.arrivalInfos.isEmpty() })

        // operating times come from the route's meta, stored as the scraper writes it
        route.meta = HTTPRequestUtility.instance.requestSync<JsonObject>("https://m.dcbis.go.kr/search/getRouteList.do", "POST",
            mapOf("searchKeyword" to data.name), null, null, "utf-8", true).value!!["rows"].asJsonArray
            .map { it.asJsonObject }.single { it["routeId"].asString == data.id }
        val info = provider.loadInfoOf(route)
        assertNull(info.exception)
        val weekday = info.value!!.filterIsInstance<TimeElement>().first()
        assertEquals((5 * 60 + 30) * 60_000L, weekday.startTime)
        assertEquals(23 * 3_600_000L, weekday.endTime)
        val interval = info.value!!.filterIsInstance<IntervalElement>().first()
        // 12 × 60000 = 720000 ms is both the shortest and the longest interval, so the interval is
        // fixed.
        assertEquals(12 * 60_000L, interval.min)
        assertEquals(12 * 60_000L, interval.max)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // Expected fragments per route are the quoted type and data.ends(it) as given.
        scrapedInserts("CHEONGJU", route = { listOf("'${it.type}'", data.ends(it)) })
    }
}
