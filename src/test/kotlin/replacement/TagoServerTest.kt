/*
 * Holds tests shared by areas whose provider must be a TagoDataProvider, parameterised by Area. A
 * subclass per area supplies the Area, and the data set is looked up by the area's name. The tests
 * cover a stop's routes and arrivals, a route's stops, bus positions and timetable, and the
 * scraper's rows. The expected values are derived from the data set throughout.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.koreabus.dataprovider.TagoDataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tests of a TAGO area (www.tsbis.kr): the stop's and the route's calls and the scraper. */
abstract class TagoServerTest(private val area: Area) {
    private val data = DataSet.area(area.name)
    private val provider get() = V2C.dataProviders[area]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // Fails early if the area is wired to a different provider type.
        assertTrue(provider is TagoDataProvider)
        // Takes the data set's second stop, by index.
        val stop = data.stops[1]
        val busStop = BusStop().apply { this.area = this@TagoServerTest.area; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
        assertEquals(data.routesAt(stop).map { it.type }, routes.map { it.type })
        // Each route's last stop name comes from that route's last stop in the data set.
        assertEquals(data.routesAt(stop).map { data.stop(it.stops.last())!!.name }, routes.map { it.lastBusStopName })

        // A bus standing at the stop ("곧 도착") gives the route without arrivals; one a stop away, 1 stop and 2 minutes.
        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop)
        // Checking the order makes the zip below pair each expected arrival with its own route.
        assertEquals(expected.map { it.route.id }, arrivals.map { it.routeID })
        // Guards that the data set covers both branches of the loop below.
        assertTrue(expected.any { it.stopCount == 0 } && expected.any { it.stopCount > 0 })
        expected.zip(arrivals).forEach { (arrival, route) ->
            if (arrival.stopCount == 0) assertTrue(route.arrivalInfos.isEmpty())
            else with(route.arrivalInfos.single()) {
                assertEquals(arrival.stopCount, estimatedBusStopCount)
                assertEquals(arrival.seconds, estimatedSeconds)
                assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, currentBusStop!!.name)
            }
        }

        // An unknown stop ID gives an empty list.
        assertTrue(provider.loadRoutesOf(BusStop().apply { this.area = this@TagoServerTest.area; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimetable() {
        val dataRoute = data.routes.first()
        val route = Route().apply { this.area = this@TagoServerTest.area; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Latitudes are compared as exact lists, with no tolerance.
        assertEquals(data.stopsOf(dataRoute).map { it.latitude }, stops.map { it.latitude })

        // Each bus is reported at the stop it heads for, the one after where it stands.
        val buses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // A bus standing at index 0 is expected under stops[1].
        assertEquals(dataRoute.buses.map { dataRoute.stops[it.at + 1] }, buses.map { it.busStopID })
        assertEquals(dataRoute.buses.map { it.number }, buses.map { it.arrivalInfos.single().busNumber })
        // lowBus is expected to be true for a low-floor bus and null, not false, otherwise.
        assertEquals(dataRoute.buses.map { if (it.lowFloor) true else null }, buses.map { it.arrivalInfos.single().lowBus })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
        val times = info.filterIsInstance<TimeElement>()
        // There are two timetables, from the starting point and then from the ending point.
        assertEquals(listOf(From.startingPoint, From.endingPoint), times.map { it.from })
        // 05:30 and 05:34 are 330 and 334 minutes, 4 minutes apart. The end times, 23:00 and
        // 23:04, keep the same offset.
        assertEquals(listOf(5 * 60 + 30, 5 * 60 + 34).map { it * 60000L }, times.map { it.startTime })
        assertEquals(listOf(23 * 60, 23 * 60 + 4).map { it * 60000L }, times.map { it.endTime })
        assertTrue(times.all { it.condition == DayCondition.weekday })
        // Interval minutes become milliseconds, so 12 gives 720,000.
        assertEquals(dataRoute.interval * 60000L, info.filterIsInstance<IntervalElement>().single().min)

        // An unknown route ID gives an empty stop list.
        assertTrue(provider.loadBusStopsOf(Route().apply { this.area = this@TagoServerTest.area; routeID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // Route rows are expected with the route type and data.ends of the route appended.
        val scraped = scrapedInserts(area.name, route = { listOf("${it.row}, '${it.type}', '${data.ends(it)}'") }, stop = { listOf(it.row) })
        assertTrue(scraped.err, scraped.err.isBlank())
    }
}
