/*
 * Exercises the Changwon provider over the CHANGWON fixture: first a stop's routes and next bus,
 * then a route's stops, bus positions and operating times, and last the scraper's route line.
 * Before calling loadInfoOf, the route test fetches the live route list from bus.changwon.go.kr
 * and stores the matching row as the route's meta. The info step therefore depends on that request
 * running first.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class ChangwonTest {
    private val data = DataSet.area("CHANGWON")
    private val provider get() = V2C.dataProviders[Area.CHANGWON]!!


    @Test
    fun stopGivesItsRoutesAndTheNextBusOfEach() {
        val stop = data.stop("380003")!!
        val busStop = BusStop().apply { area = Area.CHANGWON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        assertEquals(listOf("101"), routes.value!!.list.map { it.name })
        // Each returned route must carry the area it was asked for.
        assertEquals(Area.CHANGWON, routes.value!!.list.single().area)

        // the bus stands at 상남동, one stop before 창원중앙역
        val arrivals = provider.loadArrivalInfosOf(busStop)
        assertNull(arrivals.exception)
        // Picks route 390001 out of the reply; it must have exactly one arrival.
        val info = arrivals.value!!.list.single { it.routeID == "390001" }.arrivalInfos.single()
        val expected = data.arrivalsAt(stop).single()
        // This pins the fixture itself to a bus one stop away, so a changed fixture fails here
        // instead of passing trivially.
        assertEquals(1, expected.stopCount)
        assertEquals(expected.stopCount, info.estimatedBusStopCount)
        assertEquals(expected.seconds, info.estimatedSeconds)
    }

    @Test
    fun routeGivesItsStopsBusesAndInfo() {
        val data = data.route("390001")!!
        val route = AppRoute().apply { area = Area.CHANGWON; routeID = data.id; name = data.name }

        val stops = provider.loadBusStopsOf(route)
        assertNull(stops.exception)
        assertEquals(listOf("창원시청", "상남동", "창원중앙역"), stops.value!!.list.map { it.name })
        assertTrue(stops.value!!.list.all { it.area == Area.CHANGWON })
        // These are arrival counts per stop in route order: only the middle stop, 상남동, holds a
        // bus.
        assertEquals(listOf(0, 1, 0), stops.value!!.list.map { it.arrivalInfos.size })
        val bus = stops.value!!.list[1].arrivalInfos.single()
        assertEquals("1011", bus.busNumber)
        assertEquals(BusStop.ArrivalInfo.State.arrived, bus.state)
        // Asking for the route's arrivals must give the same bus layout as loadBusStopsOf.
        assertEquals(listOf(0, 1, 0), provider.loadArrivalInfosOf(route).value!!.list.map { it.arrivalInfos.size })

        // The list is requested with empty search values, and the rows array is searched for this
        // route id; single fails if no row or several rows match.
        route.meta = HTTPRequestUtility.instance.requestSync<com.google.gson.JsonObject>("http://bus.changwon.go.kr/search/getRouteList.do",
            "GET", mapOf("searchCondition" to "", "searchKeyword" to ""), null, null, "utf-8", true).value!!["rows"].asJsonArray
            .map { it.asJsonObject }.single { it["routeId"].asString == data.id }
        val info = provider.loadInfoOf(route)
        assertNull(info.exception)
        val weekday = info.value!!.filterIsInstance<TimeElement>().first()
        // 05:30 is 330 minutes, and 330 × 60000 = 19,800,000 ms; the end, 23 × 3,600,000 =
        // 82,800,000 ms, is 23:00.
        assertEquals((5 * 60 + 30) * 60_000L, weekday.startTime)
        assertEquals(23 * 3_600_000L, weekday.endTime)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // Finds the one scraped route line holding the quoted id 390001; the line itself is passed
        // as the assertion message, so a failure prints it.
        val line = scrapedInserts("CHANGWON").routes.single { "'390001'" in it }
        assertTrue(line, "'101'" in line && "'지선'" in line && "'창원시청 ~ 창원중앙역'" in line)
    }
}
