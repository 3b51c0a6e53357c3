/*
 * Tests the Chilgok provider over the CHILGOK fixture. The stop test compares the routes at a stop
 * and their arrivals with the fixture. The route test must load the stops first, install them as
 * the context's cached list, and only then ask for arrivals, reading bus numbers and low-floor
 * flags from the reply. The scraper test requires the scrape to leave err empty.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChilgokServerTest {
    private val data = DataSet.area("CHILGOK")
    private val provider get() = V2C.dataProviders[Area.CHILGOK]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stop("706002")!!
        val busStop = BusStop().apply { area = Area.CHILGOK; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // This is an ordered comparison: route ids must come back in the fixture's order.
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(listOf("160", "260"), routes.map { it.name })
        // First and last names line up with the route names, so 160 runs from 칠곡터미널 to 칠곡역 and 260
        // from 칠곡역 to 칠곡시청.
        assertEquals(listOf("칠곡터미널", "칠곡역"), routes.map { it.firstBusStopName })
        assertEquals(listOf("칠곡역", "칠곡시청"), routes.map { it.lastBusStopName })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        for (route in arrivals) {
            val info = route.arrivalInfos.single()
            // getValue fails the test if the reply has a route the fixture lacks.
            val arrival = expected.getValue(route.routeID!!)
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            assertEquals(arrival.seconds, info.estimatedSeconds)
        }
        // 260's bus stands one stop before: 1 stop, 2 minutes.
        assertEquals(120, arrivals.first { it.name == "260" }.arrivalInfos.single().estimatedSeconds)

        // Both id and short id are set to 0; an unknown stop must give an empty list.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.CHILGOK; busStopID = "0"; shortBusStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("7060001")!!
        val route = Route().apply { area = Area.CHILGOK; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("칠곡터미널", "칠곡시청", "칠곡역"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })

        // The provider places the positions on the app's cached stop list of the route.
        DataProvider.context = object : DataProvider.Context {
            // Returns the stops loaded just above; the route cache gives nothing, and
            // reloadFromDatabase returns its argument.
            override fun loadCachedBusStopsOf(route: Route): List<BusStop>? = stops
            override fun loadCachedRoutesOf(busStop: BusStop): List<Route>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // The reply holds only the stops with a bus, one entry per fixture bus in fixture order;
        // each name is the stop at that bus's index in the route.
        assertEquals(dataRoute.buses.map { data.stop(dataRoute.stops[it.at])!!.name }, withBuses.map { it.name })
        assertEquals(dataRoute.buses.map { it.number }, withBuses.map { it.arrivalInfos.single().busNumber })
        // isLowBus must equal the fixture flag exactly, false included.
        assertEquals(dataRoute.buses.map { it.lowFloor }, withBuses.map { it.arrivalInfos.single().isLowBus })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // 330 minutes × 60000 = 19,800,000 ms is 05:30, and 23 × 60 × 60000 = 82,800,000 ms is
        // 23:00.
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
        // The text element must be a link carrying the route id as route_id.
        assertTrue(info.filterIsInstance<TextElement>().single().value!!.contains("route_id=${dataRoute.id}"))
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route's quoted ends are the expected fragment, and err must be empty for the test to
        // pass.
        assertEquals("", scrapedInserts("CHILGOK", route = { listOf("'${data.ends(it)}'") }).err)
    }
}
