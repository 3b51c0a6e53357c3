/*
 * Bundles the tests that each INQ area shares into an abstract class. A subclass passes the area's
 * name, its Area value and its scraper URL prefix, and JUnit runs all three tests once per
 * subclass. Expected values come from the area's data set, mainly its first two routes. The route
 * test posts to the route search under the prefix and converts the matching entry, so it needs
 * that server to answer.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.InqAbstractDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The checks every INQ installation's area passes: a stop's routes with arrivals, a route's stops,
 * buses and information, and the scraper's output. [scraperPrefix] is the prefix its scraper uses.
 */
abstract class InqAreaChecks(private val areaName: String, private val area: Area, private val scraperPrefix: String) {
    /**
     * The data set is looked up by the name passed in, not by the Area value.
     */
    private val data = DataSet.area(areaName)
    private val provider get() = V2C.dataProviders[area]!!

    /** The stop where the last stop of the first route is: its first route's bus is 2 stops away, the second's stands there. */
    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        // Destructuring needs at least two routes, and any further routes are ignored.
        val (first, second) = data.routes
        val stop = data.stop(first.stops.last())!!
        val busStop = BusStop().apply { this.area = this@InqAreaChecks.area; busStopID = stop.id; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        assertEquals(listOf(first.name, second.name), routes.value!!.list.map { it.name })
        assertEquals(listOf(first.id, second.id), routes.value!!.list.map { it.routeID })
        assertEquals(data.stop(first.stops.first())!!.name, routes.value!!.list[0].firstBusStopName)
        assertEquals("기점발", routes.value!!.list[0].type)

        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associateBy { it.routeID }
        val coming = arrivals.getValue(first.id).arrivalInfos.single()
        assertEquals(2, coming.estimatedBusStopCount)
        // Two stops at 120 seconds each.
        assertEquals(2 * 120, coming.estimatedSeconds)
        // single requires the first route to carry exactly one bus.
        assertEquals(data.stop(first.stops[first.buses.single().at])!!.name, coming.currentBusStop!!.name)
        val here = arrivals.getValue(second.id).arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        assertEquals(true, here.isWillArriveSoon)
        assertEquals(stop.name, here.currentBusStop!!.name)

        // An unknown stop gives an empty list.
        val unknown = provider.loadRoutesOf(BusStop().apply { this.area = this@InqAreaChecks.area; busStopID = "999" })
        assertEquals(0, unknown.value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // Shadows the data set with its first route; below, this.data still reaches the data set.
        val data = data.route(data.routes.first().id)!!
        // the route as the app database has it: meta is what the scraper made of the route search entry
        val entry = HTTPRequestUtility.instance.requestSync("${scraperPrefix}searchBusRoute.do", "POST",
            mapOf("busRoute" to data.name), null, null, "utf-8", true).value!!.toJsonObjectOrNull()!!
            .getAsJsonArray("busRouteDetailList").map { it.asJsonObject }.single { it["route_id"].asString == data.id }
        // Only meta is taken from the converted route; the ID and name come from the data set.
        val stored = InqAbstractDataProvider.convertToRoute(entry, area)
        val route = Route().apply { this.area = this@InqAreaChecks.area; routeID = data.id; name = data.name; meta = stored.meta }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(this.data.stopsOf(data).map { it.name }, stops.map { it.name })
        assertEquals(data.stops, stops.map { it.busStopID })
        assertEquals(this.data.stopsOf(data).map { it.shortId }, stops.map { it.shortBusStopID })
        assertEquals(this.data.stopsOf(data).first().latitude, stops.first().latitude!!, 1e-9)

        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // There is one entry per bus, in the data set's bus order, at the stop where that bus
        // stands.
        assertEquals(data.buses.map { data.stops[it.at] }, positions.map { it.busStopID })
        assertEquals(data.buses.map { it.number }, positions.map { it.arrivalInfos.single().busNumber })
        // Only the first position's state is checked.
        assertEquals(BusStop.ArrivalInfo.State.arrived, positions.first().arrivalInfos.single().state)

        // 05:30 to 23:00 every 12 minutes: 88 runs
        val info = provider.loadInfoOf(route).value!!
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
        val time = info.filterIsInstance<TimeElement>().single()
        // 05:30 is 330 minutes, or 19,800,000 ms, and 23:00 is 82,800,000 ms.
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Every route and stop row is expected as the data set writes it, with nothing appended.
        val scraped = scrapedInserts(areaName, route = { listOf(it.row) }, stop = { listOf(it.row) })
        assertTrue(scraped.err, scraped.err.isBlank())
    }
}

/**
 * Binds the shared checks to SUNCHEON and its scraper prefix.
 */
class SuncheonServerTest : InqAreaChecks("SUNCHEON", Area.SUNCHEON, "https://bis.sc.go.kr/internet/inq/")
