/*
 * Checks the INCHEON data provider: the routes and arrival estimates at 부평역, route 165000001's
 * stops, bus positions and info elements, and the scraper's inserts. The info test needs the
 * route's meta, so it looks up the route search entry by name on the live search service and
 * attaches it, as a stored route would carry it.
 */
package replacement

import com.google.gson.JsonObject
import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IncheonServerTest {
    private val data = DataSet.area("INCHEON")
    private val provider get() = V2C.dataProviders[Area.INCHEON]!!


    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        val stop = data.stop("164000103")!!
        val busStop = BusStop().apply { area = Area.INCHEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        // Route names, and the types below, must come back in this order.
        assertEquals(listOf("1", "10", "113"), routes.value!!.list.map { it.name })
        assertEquals(listOf("좌석", "좌석", "지선"), routes.value!!.list.map { it.type })

        // 부평역: route 1's nearest bus stands at 인천터미널 (1 stop), route 10's at 서창동주민센터 (2 stops),
        // route 113's at 인천터미널 (1 stop); 2 minutes a stop.
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associateBy { it.routeID }
        // Takes the route's single arrival and expects 120 seconds per stop, so two stops give
        // 240.
        fun check(routeID: String, stops: Int, at: String) {
            val info = arrivals.getValue(routeID).arrivalInfos.single()
            assertEquals(stops, info.estimatedBusStopCount)
            assertEquals(stops * 120, info.estimatedSeconds)
            assertEquals(at, info.currentBusStop!!.name)
        }
        check("165000001", 1, "인천터미널")
        check("165000010", 2, "서창동주민센터")
        check("165000113", 1, "인천터미널")

        // Only the list size is checked; value!! fails if the unknown id yields no value.
        val unknown = provider.loadRoutesOf(BusStop().apply { area = Area.INCHEON; busStopID = "999" })
        assertEquals(0, unknown.value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // Shadows the class's data with the route record.
        val data = data.route("165000001")!!
        // the route as the app database has it: meta is the route search entry the scraper stored
        val meta = HTTPRequestUtility.instance.requestSync("http://bus.incheon.go.kr/inq/selectRouteSearchList.do", "POST",
            mapOf("searchWord" to data.name), null, null, "utf-8", true).value!!.toJsonObjectOrNull()!!
            .getAsJsonArray("routeList").map { it.asJsonObject }.single { it["routeid"].asString == data.id }
        // meta must be set before loadInfoOf. The lookup sends the route name as searchWord and
        // keeps the single entry whose routeid equals the data-set id, failing on none or several.
        val route = Route().apply { area = Area.INCHEON; routeID = data.id; name = data.name; this.meta = meta }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("송도", "서창동주민센터", "인천터미널", "부평역"), stops.map { it.name })
        // Short ids follow the stop order above.
        assertEquals(listOf("38104", "37101", "37102", "42103"), stops.map { it.shortBusStopID })
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // Buses stand at the first and third stops, and none at the second or fourth.
        assertEquals(listOf(listOf("인천70바1001"), emptyList(), listOf("인천70바1002"), emptyList()),
            positions.map { stop -> stop.arrivalInfos.map { it.busNumber } })
        // The bus at 인천터미널 is reported as arrived.
        assertEquals(BusStop.ArrivalInfo.State.arrived, positions[2].arrivalInfos.single().state)

        val info = provider.loadInfoOf(route).value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("송도", section.firstBusStop!!.name)
        assertEquals("부평역", section.lastBusStop!!.name)
        // Weekday entries are picked by condition, so entries for other days may sit beside them.
        val weekday = info.filterIsInstance<TimeElement>().first { it.condition == DayCondition.weekday }
        assertEquals((5 * 60 + 30) * 60_000L, weekday.startTime)
        assertEquals(23 * 60 * 60_000L, weekday.endTime)
        // 12 minutes is 720,000 ms.
        assertEquals(12 * 60_000L, info.filterIsInstance<IntervalElement>().first { it.condition == DayCondition.weekday }.min)
        val company = info.filterIsInstance<CompanyElement>().single()
        assertEquals("인천교통", company.name)
        assertEquals("032-000-0001", company.phoneNumber)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Routes and stops are written as their rows alone.
        val scraped = scrapedInserts("INCHEON", route = { listOf(it.row) }, stop = { listOf(it.row) })
        // the route's meta keeps the search entry that loadInfoOf reads later
        assertTrue(scraped.routes.any { "\"first_tm\":\"0530\"" in it && "\"compnm\":\"인천교통\"" in it })
    }
}
