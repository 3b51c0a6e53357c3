/*
 * Checks the JECHEON data provider: the routes and arrivals at stop 520003, route 5200001's stops,
 * bus positions and timetable, and the scraper's inserts. Bus positions for a route rely on the
 * route's stops from DataProvider.context, so the second test installs a context that reloads
 * those stops from the provider before asking. The test assigns that context and does not reset it
 * afterwards.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class JecheonServerTest {
    private val data = DataSet.area("JECHEON")
    private val provider get() = V2C.dataProviders[Area.JECHEON]!!

    @Test
    fun aStopsRoutesWithTheirArrivals() {
        val stop = data.stop("520003")!!
        val busStop = BusStop().apply { area = Area.JECHEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        // Arrivals at the stop double as the route list, with each route carrying its next bus.
        val routes = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Compared as sets of id and name pairs, so order is not checked.
        assertEquals(data.routesAt(stop).map { it.id to it.name }.toSet(), routes.map { it.routeID to it.name }.toSet())
        val r120 = routes.single { it.name == "120" }
        assertEquals("제천터미널" to "제천역", r120.firstBusStopName to r120.lastBusStopName)
        // type is the route type as text, here "1".
        assertEquals("1", r120.type)
        // 120: its bus at 제천시청 is one stop away; 221 starts here, its bus standing at the stop
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        val next = r120.arrivalInfos.single()
        assertEquals(expected.getValue("120").stopCount, next.estimatedBusStopCount)
        assertEquals(expected.getValue("120").seconds, next.estimatedSeconds)
        assertEquals(120, next.estimatedSeconds)
        assertEquals("제천시청", next.currentBusStop!!.name)
        val here = routes.single { it.name == "221" }.arrivalInfos.single()
        // Zero stops pairs with zero seconds, and the current stop is this stop itself, 제천역.
        assertEquals(0, here.estimatedBusStopCount)
        assertEquals(0, here.estimatedSeconds)
        assertEquals("제천역", here.currentBusStop!!.name)

        // The unknown id "1" must give a value with an empty list.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.JECHEON; busStopID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("5200001")!!
        val route = AppRoute().apply { area = Area.JECHEON; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Longitude is compared within 1e-9.
        assertEquals(128.1909, stops[0].longitude!!, 1e-9)

        // bus positions index into the route's cached stops, which the app keeps from loadBusStopsOf
        DataProvider.context = object : DataProvider.Context {
            // Answers the cache lookup with a fresh provider call, so positions use the same stop
            // list checked above; the other two methods return null and the item unchanged.
            override fun loadCachedBusStopsOf(route: AppRoute): List<BusStop>? = provider.loadBusStopsOf(route).value?.list
            override fun loadCachedRoutesOf(busStop: BusStop): List<AppRoute>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // Sorted by at because the result lists only stops that have a bus, in route order.
        val buses = dataRoute.buses.sortedBy { it.at }
        // Each bus's at indexes the route's stop ids, so the stop returned must be
        // dataRoute.stops[at].
        assertEquals(buses.map { dataRoute.stops[it.at] }, withBuses.map { it.busStopID })
        assertEquals(listOf("제천터미널", "제천시청"), withBuses.map { it.name })
        assertEquals(buses.map { it.number }, withBuses.map { it.arrivalInfos.single().busNumber })
        // Every listed bus must be in the arrived state at its stop.
        assertTrue(withBuses.all { it.arrivalInfos.single().state == BusStop.ArrivalInfo.State.arrived })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 3_600_000L, time.endTime)
        // A single time element with condition normal, not split by day.
        assertEquals(DayCondition.normal, time.condition)
        // 05:30 to 23:00 every 12 minutes
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // Route rows get the quoted type and ends; the result is not inspected.
        scrapedInserts("JECHEON", route = { listOf("'${it.type}'", "'${data.ends(it)}'") })
    }
}
