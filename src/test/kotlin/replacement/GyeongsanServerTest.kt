/*
 * Checks the GYEONGSAN data provider: the routes and arrivals at one stop, one route's stops,
 * buses and info elements, and what the scraper inserts. Each provider call's exception is
 * asserted null before its value is read, except in the unknown-stop check. The scraper test runs
 * with its own short-id and coordinate checks turned off and checks each stop's coordinates
 * itself.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.LengthElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GyeongsanServerTest {
    private val data = DataSet.area("GYEONGSAN")
    private val provider get() = V2C.dataProviders[Area.GYEONGSAN]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stop("704002")!!
        val busStop = BusStop().apply { area = Area.GYEONGSAN; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(listOf("140", "240"), routes.map { it.name })
        // Each direction is the route's last stop followed by 방면, the same form the scraper test
        // writes.
        assertEquals(listOf("경산역 방면", "경산시청 방면"), routes.map { it.direction })
        assertEquals("경산", routes[0].type)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // 140: the bus at 경산시청 itself ("전"); 240: one stop before at 경산역, 2 minutes.
        val r140 = arrivals.first { it.name == "140" }.arrivalInfos.single()
        // isWillArriveSoon is nullable, so the comparison with true also fails on null.
        assertTrue(r140.isWillArriveSoon == true)
        assertEquals("경산시청", r140.currentBusStop!!.name)
        val r240 = arrivals.first { it.name == "240" }.arrivalInfos.single()
        assertEquals(data.arrivalsAt(stop).first { it.route.name == "240" }.seconds, r240.estimatedSeconds)
        // One stop at 2 minutes gives 120 seconds, and the line above ties it to the data set.
        assertEquals(120, r240.estimatedSeconds)
        assertEquals("경산역", r240.currentBusStop!!.name)

        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GYEONGSAN; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("7040001")!!
        val route = Route().apply { area = Area.GYEONGSAN; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("경산터미널", "경산시청", "경산역"), stops.map { it.name })
        // Stop ids must come back in the data set's order for the route.
        assertEquals(dataRoute.stops, stops.map { it.busStopID })

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // Each stop index must hold the data-set buses whose at equals it, in order, with matching
        // numbers and low-floor flags.
        withBuses.forEachIndexed { index, stop ->
            val buses = dataRoute.buses.filter { it.at == index }
            assertEquals(buses.map { it.number }, stop.arrivalInfos.map { it.busNumber })
            assertEquals(buses.map { it.lowFloor }, stop.arrivalInfos.map { it.isLowBus })
        }
        // Counts per stop: one bus at each of the first two stops and none at the last.
        assertEquals(listOf(1, 1, 0), withBuses.map { it.arrivalInfos.size })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("경산터미널", section.firstBusStop!!.name)
        assertEquals("경산역", section.lastBusStop!!.name)
        // Only a lower bound is checked, so any length over half a kilometre passes.
        assertTrue(info.filterIsInstance<LengthElement>().single().lengthKilometer!! > 0.5)
        // TextElements are told apart by name, and 기타 must mention the operating company.
        assertEquals("경산역 방면", info.filterIsInstance<TextElement>().first { it.name == "방면" }.value)
        assertTrue(info.filterIsInstance<TextElement>().first { it.name == "기타" }.value!!.contains("경산교통"))
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // Route rows get the direction and the type 경산, and err must stay empty.
        val scraped = scrapedInserts("GYEONGSAN", route = { listOf("'${data.stopsOf(it).last().name} 방면'", "'경산'") }, shortIds = false, coordinates = false)
        assertEquals("", scraped.err)
        for (stop in data.stops) {
            // Each stop id must appear quoted in exactly one scraped stop line.
            val line = scraped.stops.single { "'${stop.id}'" in it }
            // NGIS coordinates come back to the data set's longitude and latitude.
            val numbers = Regex("\\d+\\.\\d+").findAll(line).map { it.value.toDouble() }.toList()
            // Every decimal in the line is a candidate, so longitude and latitude may appear in
            // any order or position, within 1e-6; the line itself is the failure message.
            assertTrue(line, numbers.any { Math.abs(it - stop.longitude) < 1e-6 } && numbers.any { Math.abs(it - stop.latitude) < 1e-6 })
        }
    }
}
