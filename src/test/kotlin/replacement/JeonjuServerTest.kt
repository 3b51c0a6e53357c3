/*
 * Checks the JEONJU provider against the JEONJU data set for a stop's routes and arrivals, a
 * route's stops, bus positions and info, and the scraper's inserts. Unlike the JEJU, MIRYANG and
 * MOKPO-family tests, these unwrap value!! without first asserting a null exception. The route
 * test fetches the route's entry from the sub-route list with a direct POST and sets it as the
 * Route's meta before any provider call.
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

class JeonjuServerTest {
    private val data = DataSet.area("JEONJU")
    private val provider get() = V2C.dataProviders[Area.JEONJU]!!

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        val stop = data.stop("701002")!!
        val busStop = BusStop().apply { area = Area.JEONJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
        val routes = provider.loadRoutesOf(busStop).value!!.list
        assertEquals(listOf("110", "210"), routes.map { it.name })
        assertEquals(listOf("본선", "분선"), routes.map { it.type })
        assertEquals(listOf("전주터미널", "전주역"), routes.map { it.firstBusStopName })

        // 전주시청: 110's nearest bus stands there (0 stops), 210's at 전주역 (1 stop, 2 minutes)
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associate { it.routeID to it.arrivalInfos.single() }
        // associate keys each route's single arrival by route id; getValue fails the test if a
        // route is missing.
        with(arrivals.getValue("7010001")) {
            assertEquals(0, estimatedBusStopCount); assertEquals(0, estimatedSeconds); assertEquals("전주70자1102", busNumber)
            // The last passed stop is reported only as text among additionalComponents.
            assertTrue("최근통과지점: 전주시청" in additionalComponents)
        }
        with(arrivals.getValue("7010002")) {
            assertEquals(1, estimatedBusStopCount); assertEquals(120, estimatedSeconds); assertEquals("전주70자2101", busNumber)
            assertTrue("최근통과지점: 전주역" in additionalComponents)
        }
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.JEONJU; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // Shadows the class's data with this route for the rest of the test.
        val data = data.route("7010001")!!
        // meta as the scraper stores it: the route's entry in the sub-route list
        val meta = HTTPRequestUtility.instance.requestSync("https://www.jeonjuits.go.kr/bis/selectBisRouteSubList.do", "POST",
            mapOf("locale" to "ko-kr", "brt_no" to data.name, "brt_low" to "0"), null, null, "utf-8", true).value!!
            .toJsonObjectOrNull()!!.getAsJsonArray("resultList").single().asJsonObject
        // this.meta is needed because inside apply the local meta would otherwise shadow the
        // Route's property.
        val route = Route().apply { area = Area.JEONJU; routeID = data.id; name = data.name; this.meta = meta }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("전주터미널", "전주시청", "전주역"), stops.map { it.name })
        assertEquals(listOf("7011", "7012", "7013"), stops.map { it.shortBusStopID })
        // a bus is shown arriving at the stop after the one it last passed (buses at 전주터미널 and 전주시청)
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        assertEquals(listOf(emptyList(), listOf("전주70자1101"), listOf("전주70자1102")), positions.map { s -> s.arrivalInfos.map { it.busNumber } })
        // willArrive, not arrived: the bus has passed the previous stop without yet reaching this
        // one.
        assertEquals(BusStop.ArrivalInfo.State.willArrive, positions[1].arrivalInfos.single().state)
        assertEquals(true, positions[1].arrivalInfos.single().isLowBus)

        val info = provider.loadInfoOf(route).value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // 05:30 is 330 minutes, so 19,800,000 ms; 23:00 below is 82,800,000 ms.
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 60 * 60_000L, time.endTime)
        val interval = info.filterIsInstance<IntervalElement>().single()
        // Min and max are equal, so the provider reports one fixed interval rather than a range.
        assertEquals(12 * 60_000L, interval.min)
        assertEquals(12 * 60_000L, interval.max)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Route lines must hold the quoted id and name followed by the quoted type, and stop lines
        // the whole row. checkInserts already demands exactly one line per route and stop.
        val scraped = scrapedInserts("JEONJU", route = { listOf("${it.row}, '${it.type}'") }, stop = { listOf(it.row) })
        // The route line also carries the JSON first-time field, matching the 05:30 start read
        // from info above.
        assertTrue(scraped.lines.any { "\"BRT_FIRSTTIME\":\"0530\"" in it })
    }
}
