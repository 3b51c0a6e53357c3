/*
 * Checks the Gumi provider against the GUMI data set. It covers routes with their first and last
 * stop names and the arrivals at a stop, then a route's stops, bus positions and operating time,
 * then a scraper run. The route test first installs a DataProvider.context with no cached data, a
 * global setting that stays in force for later tests.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GumiServerTest {
    private val data = DataSet.area("GUMI")
    private val provider get() = V2C.dataProviders[Area.GUMI]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stop("705002")!!
        val busStop = BusStop().apply { area = Area.GUMI; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(listOf("150", "250"), routes.map { it.name })
        // First and last stop names follow each route's ends, in route order.
        assertEquals(listOf("구미터미널", "구미역"), routes.map { it.firstBusStopName })
        assertEquals(listOf("구미역", "구미시청"), routes.map { it.lastBusStopName })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        // 150's nearest bus stands at 구미시청 (0 stops); 250's one stop before (1 stop, 2 minutes).
        assertEquals(listOf(0, 1), arrivals.map { expected.getValue(it.routeID!!).stopCount })
        for (route in arrivals) {
            val info = route.arrivalInfos.single()
            val arrival = expected.getValue(route.routeID!!)
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            // Seconds are compared even when the bus stands at the stop.
            assertEquals(arrival.seconds, info.estimatedSeconds)
        }

        // Unknown stop "0" gives an empty route list.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GUMI; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        // Every cached lookup returns null, and reloadFromDatabase hands back its argument.
        DataProvider.context = object : DataProvider.Context {
            override fun loadCachedBusStopsOf(route: Route): List<BusStop>? = null
            override fun loadCachedRoutesOf(busStop: BusStop): List<Route>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val dataRoute = data.route("7050001")!!
        val route = Route().apply { area = Area.GUMI; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("구미터미널", "구미시청", "구미역"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        // The first stop's coordinates, compared within 1e-9.
        assertEquals(36.1195, stops[0].latitude!!, 1e-9)
        assertEquals(128.3446, stops[0].longitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        withBuses.forEachIndexed { index, stop ->
            assertEquals(dataRoute.buses.filter { it.at == index }.map { it.number }, stop.arrivalInfos.map { it.busNumber })
        }
        // The first stop's bus reads willArrive, not arrived.
        assertEquals(BusStop.ArrivalInfo.State.willArrive, withBuses[0].arrivalInfos.single().state)

        val time = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!.filterIsInstance<TimeElement>().single()
        // From 05:30 to 23:00, that is, from 19,800,000 to 82,800,000 ms.
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
        // An unknown route id makes loadInfoOf report an exception.
        assertTrue(provider.loadInfoOf(Route().apply { area = Area.GUMI; routeID = "0" }).exception != null)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route lambda adds the route's ends as one quoted value; the test passes only when
        // err is the empty string.
        assertEquals("", scrapedInserts("GUMI", route = { listOf("'${data.ends(it)}'") }).err)
    }
}
