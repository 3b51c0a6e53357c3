/*
 * Checks the Daejeon data provider against the DAEJEON data set. It covers the routes and arrivals
 * of one stop, then one route's stops, bus position and operating info, then a scraper run.
 * Expected lists come from the data set's lookups, and literal names and times pin the scenario
 * those lookups must describe.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DaejeonServerTest {
    private val data = DataSet.area("DAEJEON")
    /**
     * Looked up anew on each access; the !! throws if no provider is registered for DAEJEON.
     */
    private val provider get() = V2C.dataProviders[Area.DAEJEON]!!


    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stop("8001002")!!
        val busStop = BusStop().apply { area = Area.DAEJEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        // Checking exception before value!! makes a failed request fail on the assertion.
        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("102", "301"), routes.map { it.name })
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        // lastBusStopName is each route's terminus, in the same order as the names above.
        assertEquals(listOf("대전시청", "대전역"), routes.map { it.lastBusStopName })
        assertEquals("급행", routes[0].type)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        // 102's bus stands one stop before (2 minutes); 301's bus stands at the stop.
        assertEquals(1, expected["30300001"]!!.stopCount)
        assertEquals(0, expected["30300002"]!!.stopCount)
        // Each route here must have exactly one arrival, matched to the data set by route id.
        for (route in arrivals) {
            val info = route.arrivalInfos.single()
            val arrival = expected.getValue(route.routeID!!)
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            // A bus one or more stops away is checked by its seconds, while a bus standing at the
            // stop is checked only by the arrive-soon flag.
            if (arrival.stopCount > 0) assertEquals(arrival.seconds, info.estimatedSeconds) else assertTrue(info.isWillArriveSoon == true)
        }
        // One stop away gives 120 seconds.
        assertEquals(120, arrivals.first { it.name == "102" }.arrivalInfos.single().estimatedSeconds)

        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.DAEJEON; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("30300001")!!
        val route = Route().apply { area = Area.DAEJEON; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(listOf("대전역", "중앙시장", "대전시청"), stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // The first stop's latitude, compared within 1e-9.
        assertEquals(36.3324, stops[0].latitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        val bus = dataRoute.buses.single()
        // Only the stop at index bus.at may carry an arrival, and it reads as arrived.
        withBuses.forEachIndexed { index, stop ->
            if (index == bus.at) {
                assertEquals(bus.number, stop.arrivalInfos.single().busNumber)
                assertEquals(BusStop.ArrivalInfo.State.arrived, stop.arrivalInfos.single().state)
            } else {
                assertTrue(stop.arrivalInfos.isEmpty())
            }
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val weekday = info.filterIsInstance<TimeElement>().first { it.condition == DayCondition.weekday }
        // 05:30 in milliseconds from midnight: (5 * 60 + 30) * 60000 = 19,800,000.
        assertEquals((5 * 60 + 30) * 60000L, weekday.startTime)
        // 23:00 gives 23 * 60 * 60000 = 82,800,000.
        assertEquals(23 * 60 * 60000L, weekday.endTime)
        // There are six time elements in all; only the weekday one is checked above.
        assertEquals(6, info.filterIsInstance<TimeElement>().size)
        // The interval is in minutes in the data set and in milliseconds in the element.
        assertEquals(dataRoute.interval * 60000L, info.filterIsInstance<IntervalElement>().first { it.condition == DayCondition.weekday }.min)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route lambda gives the route's ends from data.ends and '급행' as quoted column values.
        scrapedInserts("DAEJEON", route = { listOf("'${data.ends(it)}'", "'급행'") })
    }
}
