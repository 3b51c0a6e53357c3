/*
 * Checks the JEJU provider from V2C against the JEJU data set. It covers a stop's routes and
 * arrivals, a route's stops, bus positions and info, and the scraper's inserts. Each call's
 * exception is asserted null before value!! is read, so a failed load shows its exception instead
 * of a null-pointer failure.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JejuServerTest {
    private val data = DataSet.area("JEJU")
    /**
     * A getter, so the map is read on each use; !! fails the test when no JEJU provider is
     * registered.
     */
    private val provider get() = V2C.dataProviders[Area.JEJU]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // 한라병원: 360's bus stands two stops before it, 4 minutes away.
        val stop = data.stop("405000003")!!
        // The full id doubles as the short id; the scraper test leaves short ids unchecked
        // (shortIds = false).
        val busStop = BusStop().apply { area = Area.JEJU; busStopID = stop.id; shortBusStopID = stop.id; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Ids must match the data set's routes at this stop in the same order, not merely as a
        // set.
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(listOf("360"), routes.map { it.name })
        assertEquals("제주시청", routes[0].firstBusStopName)
        assertEquals("한라병원", routes[0].lastBusStopName)
        assertEquals("제주시, 간선", routes[0].type)
        assertTrue(routes[0].arrivalInfos.isEmpty())

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val arrival = data.arrivalsAt(stop).single()
        val info = arrivals.single().arrivalInfos.single()
        assertEquals(2, arrival.stopCount)
        assertEquals(arrival.stopCount, info.estimatedBusStopCount)
        assertEquals(arrival.seconds, info.estimatedSeconds)
        assertEquals("제주시청", info.currentBusStop!!.name)

        // An id absent from the data set gives an empty list, not a null value.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.JEJU; busStopID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("405100101")!!
        val route = Route().apply { area = Area.JEJU; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("제주시청", "제주버스터미널", "한라병원"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(126.5312, stops[0].longitude!!, 1e-9)
        assertEquals(33.4996, stops[0].latitude!!, 1e-9)

        val positions = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // Only stops holding a bus appear, in the data set's bus order; each bus's at is an index
        // into the route's stops.
        assertEquals(dataRoute.buses.map { dataRoute.stops[it.at] }, positions.map { it.busStopID })
        val info = positions.single().arrivalInfos.single()
        assertEquals(dataRoute.buses.single().number, info.busNumber)
        assertEquals(dataRoute.buses.single().lowFloor, info.isLowBus)
        assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)

        val text = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!.filterIsInstance<TextElement>().single()
        assertEquals("https://bus.jeju.go.kr/schedule/view/360", text.value)

        assertTrue(provider.loadBusStopsOf(Route().apply { area = Area.JEJU; routeID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // Route lines must hold the quoted type and '제주시, first ~ last'. err must be wholly empty,
        // which is stricter than checkInserts' own 'JEJU:' check.
        assertEquals("", scrapedInserts("JEJU", route = { listOf("'${it.type}'", "'제주시, ${data.ends(it)}'") }, shortIds = false).err)
    }
}
