/*
 * Checks the Daegu data provider, taken from V2C.dataProviders, against the DAEGU data set. It
 * covers the routes and arrivals at a stop, a route's stops, bus positions and info, and the
 * scraper's inserts. Most expected values are derived from the data set's stops, routes and bus
 * positions, with a few literals pinning the scenario. The second test replaces the shared
 * DataProvider.context, a global setting that stays in force for anything run after it in the same
 * JVM.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test

class DaeguServerTest {
    private val data = DataSet.area("DAEGU")
    /**
     * A getter, so the provider is looked up on each use; the !! throws if no provider is
     * registered for DAEGU.
     */
    private val provider get() = V2C.dataProviders[Area.DAEGU]!!

    /**
     * Copies the id, short id and name of a data-set stop into an app BusStop; the !! throws for
     * an id the data set lacks.
     */
    private fun busStop(id: String) = data.stop(id)!!.let { stop ->
        BusStop().apply { area = Area.DAEGU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
    }

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // 반월당: 706's bus stands two stops before it, 410's bus stands at it.
        val stop = data.stop("7001001300")!!
        // Asserting a null exception first makes a failed request fail on that assertion rather
        // than on the value!! after it.
        val routes = provider.loadRoutesOf(busStop(stop.id)).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(listOf("706", "410"), routes.map { it.name })
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        for (route in routes) {
            // single() requires exactly one arrival per route at this stop.
            val info = route.arrivalInfos.single()
            val arrival = expected.getValue(route.routeID!!)
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            assertEquals(arrival.bus.number, info.busNumber)
            assertEquals(arrival.bus.lowFloor, info.isLowBus)
            // The bus's current stop is the route's stop at index bus.at, so an index of 0 gives
            // the route's first stop.
            assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
            // The direction is the name of the route's last stop.
            assertEquals(data.stop(arrival.route.stops.last())!!.name, info.direction)
        }
        // routes[0] is 706, by the order asserted above.
        assertEquals(2, routes[0].arrivalInfos.single().estimatedBusStopCount)
        assertEquals(true, routes[1].arrivalInfos.single().isWillArriveSoon)
        assertEquals("중앙로역", routes[1].arrivalInfos.single().direction)

        // 명덕역: 706's bus is three stops away, 6 minutes.
        val far = provider.loadArrivalInfosOf(busStop("7001001400")).also { assertNull(it.exception) }.value!!.list.single()
        assertEquals("706", far.name)
        assertEquals(3, far.arrivalInfos.single().estimatedBusStopCount)
        assertEquals(3 * DataSet.SECONDS_PER_STOP, far.arrivalInfos.single().estimatedSeconds)
        assertEquals("대구역", far.arrivalInfos.single().currentBusStop!!.name)

        // An unknown stop id yields an empty route list, not an exception, so value!! holds.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.DAEGU; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        // Every cached lookup comes back null and reloadFromDatabase returns its argument
        // unchanged.
        DataProvider.context = object : DataProvider.Context {
            override fun loadCachedBusStopsOf(route: Route): List<BusStop>? = null
            override fun loadCachedRoutesOf(busStop: BusStop): List<Route>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val dataRoute = data.route("3000706000")!!
        val route = Route().apply { area = Area.DAEGU; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("대구역", "중앙로역", "반월당", "명덕역"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        assertEquals(35.876, stops[0].latitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(dataRoute.stops, withBuses.map { it.busStopID })
        // single() requires the route to have exactly one bus in the data set.
        val bus = dataRoute.buses.single()
        withBuses.forEachIndexed { index, stop ->
            if (index == bus.at) {
                val info = stop.arrivalInfos.single()
                assertEquals(bus.number, info.busNumber)
                assertEquals(bus.lowFloor, info.isLowBus)
                assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)
                // arTime is now, as a number: before 01:00 it has three or four digits and reads as HH:MM.
                assertTrue(info.additionalComponents.single().matches(Regex("\\(\\d\\d:\\d\\d(:\\d\\d)?\\)")))
            } else {
                assertTrue(stop.arrivalInfos.isEmpty())
            }
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("대구역", section.firstBusStop!!.name)
        assertEquals("명덕역", section.lastBusStop!!.name)
        val intervals = info.filterIsInstance<IntervalElement>()
        assertEquals(listOf(DayCondition.weekday, DayCondition.holiday), intervals.map { it.condition })
        // The data set's interval is in minutes and the element's min is in milliseconds, so 10
        // minutes gives 600,000.
        assertTrue(intervals.all { it.min == dataRoute.interval * 60000L })
        assertEquals(dataRoute.company, info.filterIsInstance<CompanyElement>().single().name)

        // An unknown route id surfaces as an exception, unlike the empty list returned for an
        // unknown stop.
        assertNotNull(provider.loadInfoOf(Route().apply { area = Area.DAEGU; routeID = "0" }).exception)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route lambda supplies two quoted column values, '급행' and the last stop's name
        // followed by 방면; the test passes only when err is the empty string.
        assertEquals("", scrapedInserts("DAEGU", route = { listOf("'급행'", "'${data.stopsOf(it).last().name}방면'") }).err)
    }
}
