/*
 * Checks the Busan provider and scraper against the BUSAN fixture from DataSet. Each test builds
 * app model objects from fixture ids, calls the provider registered in V2C.dataProviders, and
 * compares names, ids, types, arrival counts and times with what the fixture expects. The stop
 * test calls loadRoutesOf and then loadArrivalInfosOf. The route test first installs a
 * DataProvider.Context with empty caches, then calls loadBusStopsOf, loadArrivalInfosOf and
 * loadInfoOf in turn.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BusanServerTest {
    /**
     * The fixture is read once per test instance, and every expected id, name and count below
     * comes from it.
     */
    private val data = DataSet.area("BUSAN")
    /**
     * This is a getter rather than a stored value, so each use looks the provider up again; the !!
     * fails the test at that point if no Busan provider is registered.
     */
    private val provider get() = V2C.dataProviders[Area.BUSAN]!!


    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // The stop is built from fixture fields so that its id, short id and name match what the
        // provider is expected to look up.
        val stop = data.stop("50579000000")!!
        val busStop = BusStop().apply { area = Area.BUSAN; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("41", "87"), routes.map { it.name })
        // Ids and types are compared as lists, so they must come back in the fixture's order, not
        // just as the same set.
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.type }, routes.map { it.type })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        // The keys are compared as sets: every fixture arrival needs a route in the reply and no
        // extra route may appear, whatever the order.
        assertEquals(expected.keys, arrivals.map { it.routeID }.toSet())
        for (route in arrivals) {
            // single() also requires the provider to report exactly one bus per route at this
            // stop.
            val info = route.arrivalInfos.single()
            assertEquals(expected.getValue(route.routeID!!).stopCount, info.estimatedBusStopCount)
            assertEquals(expected.getValue(route.routeID!!).seconds, info.estimatedSeconds)
        }
        // Both buses stand one stop before 중앙동: 1 stop, 2 minutes.
        assertEquals(listOf(1, 1), arrivals.map { it.arrivalInfos.single().estimatedBusStopCount })
        // This is a list comparison, so each route's direction must appear in the reply's order.
        assertEquals(listOf("남포동", "부산역"), arrivals.map { it.direction })

        // An unknown stop id must give an empty list; value!! throws if the reply carries no value
        // at all.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.BUSAN; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        // The context is assigned on DataProvider itself, so it stays in place after this test. It
        // gives the provider no cached stops or routes, and reloadFromDatabase hands items back
        // unchanged.
        DataProvider.context = object : DataProvider.Context {
            override fun loadCachedBusStopsOf(route: Route): List<BusStop>? = null
            override fun loadCachedRoutesOf(busStop: BusStop): List<Route>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val dataRoute = data.route("5200041000")!!
        val route = Route().apply { area = Area.BUSAN; routeID = dataRoute.id; name = dataRoute.name; type = dataRoute.type }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("부산역", "중앙동", "남포동"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // The first stop's longitude must be parsed to within 1e-9 of the fixture's coordinate.
        assertEquals(129.0422, stops[0].longitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, withBuses.map { it.name })
        assertEquals(dataRoute.stops, withBuses.map { it.busStopID })
        val bus = dataRoute.buses.single()
        // The single bus must show up only at the stop whose index equals its fixture position,
        // marked arrived; every other stop must carry no arrival.
        withBuses.forEachIndexed { index, stop ->
            if (index == bus.at) {
                assertEquals(bus.number, stop.arrivalInfos.single().busNumber)
                assertEquals(BusStop.ArrivalInfo.State.arrived, stop.arrivalInfos.single().state)
            } else {
                assertTrue(stop.arrivalInfos.isEmpty())
            }
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("부산역", section.firstBusStop!!.name)
        assertEquals("남포동", section.lastBusStop!!.name)
        val time = info.filterIsInstance<TimeElement>().single()
        // (5 × 60 + 30) minutes × 60000 ms = 19,800,000 ms, which is 05:30 counted from midnight;
        // the end, 23 × 60 × 60000 = 82,800,000 ms, is 23:00.
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
        // The fixture interval is in minutes and the weekday IntervalElement holds milliseconds,
        // so 12 minutes, for example, must appear as 720000.
        assertEquals(dataRoute.interval * 60000L, info.filterIsInstance<IntervalElement>().first { it.condition == DayCondition.weekday }.min)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The scraper keeps only stops with 11-character ids (BusanScraper.kt:102).
        scrapedInserts("BUSAN", route = { listOf("'${data.ends(it)}'", "'${it.type}'") }, stops = data.stops.filter { it.id.length == 11 })
    }
}
