/*
 * Checks the Ulsan provider against the ULSAN data set: a stop's routes with their arrivals, a
 * route's stops, bus positions and timetables, and the scraper's rows. Routes loaded for a stop
 * already carry arrivals, so the first test checks them there as well. The route test fetches the
 * live route list entry with a JSON POST and sets it as the route's meta, so it needs that server
 * to answer.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UlsanServerTest {
    private val data = DataSet.area("ULSAN")
    private val provider get() = V2C.dataProviders[Area.ULSAN]!!

    /**
     * Builds a BusStop from the data set's stop; the !! throws if the ID is not in the data set.
     */
    private fun busStop(id: String) = data.stop(id)!!.let { stop ->
        BusStop().apply { area = Area.ULSAN; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
    }

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        // 공업탑: both routes' buses stand one stop before it
        val routes = provider.loadRoutesOf(busStop("196040102")).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("401", "127"), routes.map { it.name })
        assertEquals(listOf("194101", "194102"), routes.map { it.routeID })
        assertEquals(listOf("일반버스", "일반버스"), routes.map { it.type })
        assertEquals(listOf("울산시청", "태화강역"), routes.map { it.firstBusStopName })
        assertEquals(listOf("태화강역", "공업탑"), routes.map { it.lastBusStopName })
        for (route in routes) {
            val info = route.arrivalInfos.single()
            // One stop away at 120 seconds per stop.
            assertEquals(120, info.estimatedSeconds)
            assertEquals(false, info.isWillArriveSoon)
        }

        // 태화강역: route 401's bus is two stops away, route 127's bus stands there
        val arrivals = provider.loadArrivalInfosOf(busStop("196040103")).value!!.list.associateBy { it.name }
        assertEquals(240, arrivals.getValue("401").arrivalInfos.single().estimatedSeconds)
        // A bus standing at the stop gives 0 seconds along with the arrive-soon flag.
        assertEquals(0, arrivals.getValue("127").arrivalInfos.single().estimatedSeconds)
        assertEquals(true, arrivals.getValue("127").arrivalInfos.single().isWillArriveSoon)

        // Both IDs are set to the same unknown value.
        val unknown = provider.loadRoutesOf(BusStop().apply { area = Area.ULSAN; busStopID = "999"; shortBusStopID = "999" })
        assertEquals(0, unknown.value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndTimetable() {
        // Shadows the data set with the route from here on.
        val data = data.route("194101")!!
        // the route as the app database has it: meta is the route list entry the scraper stored
        val meta = HTTPRequestUtility.instance.requestSync("https://its.ulsan.kr/mpng/getList.json", "POST", null,
            """{"postData":{"serviceName":"routeService","methodName":"getGridList","paging":false},"record":{"routeNm":[{"value":"${data.name}"}]},"sorting":[]}""",
            mapOf("Content-type" to "application/json; charset=UTF-8"), "utf-8", true).value!!.toJsonObjectOrNull()!!
            .getAsJsonArray("rows").map { it.asJsonObject }.single { it["brtid"].asString == data.id }
        // this.meta names the Route's property, because the plain name resolves to the local val
        // first.
        val route = Route().apply { area = Area.ULSAN; routeID = data.id; name = data.name; this.meta = meta }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("울산시청", "공업탑", "태화강역"), stops.map { it.name })
        assertEquals(listOf("196040101", "196040102", "196040103"), stops.map { it.busStopID })
        assertEquals(listOf("40101", "40102", "40103"), stops.map { it.shortBusStopID })
        assertEquals(129.3077, stops[1].longitude!!, 1e-9)
        assertEquals(35.5327, stops[1].latitude!!, 1e-9)
        // the route's one bus stands at its first stop
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // Every stop is listed, empty where no bus stands.
        assertEquals(listOf(listOf("울산71자4011"), emptyList(), emptyList()), positions.map { stop -> stop.arrivalInfos.map { it.busNumber } })

        val times = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!.filterIsInstance<TimeElement>()
        // There are three timetables in this order, and the loop below requires the same hours in
        // each.
        assertEquals(listOf(DayCondition.weekday, DayCondition.saturday, DayCondition.sunday), times.map { it.condition })
        for (time in times) {
            assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
            assertEquals(23 * 60 * 60_000L, time.endTime)
        }
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        val scraped = scrapedInserts("ULSAN", route = { listOf("${it.row}, '일반버스'") }, stop = { listOf(it.row) })
        // Stricter than isBlank: even whitespace in err fails.
        assertEquals("", scraped.err)
        // the route's meta keeps what loadInfoOf sends later
        assertTrue(scraped.routes.any { "\"brtno\":\"401\"" in it && "\"brtdirection\":\"1\"" in it })
    }
}
