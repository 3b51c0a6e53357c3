/*
 * Checks the Sacheon provider taken from the V2C registry against the SACHEON data set. One test
 * asks for a stop's routes and arrivals, and the other for a route's stops, bus positions and
 * route information. Each result is checked for a null exception before its value is unwrapped.
 * Most expected values are derived from the data set, with a few fixed names and times. The second
 * test replaces the DataProvider.context before making its calls.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DurationElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SacheonServerTest {
    private val data = DataSet.area("SACHEON")
    /**
     * A getter, so the registry is read on every use; the !! throws if no provider is registered
     * for SACHEON.
     */
    private val provider get() = V2C.dataProviders[Area.SACHEON]!!

    @Test
    fun aStopsRoutesWithTheirArrivals() {
        val stop = data.stop("713002")!!
        val busStop = BusStop().apply { area = Area.SACHEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
        // Each route's first stop name is looked up in the data set by the ID of that route's
        // first stop.
        assertEquals(data.routesAt(stop).map { data.stop(it.stops.first())!!.name }, routes.map { it.firstBusStopName })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        for (arrival in data.arrivalsAt(stop)) {
            // single fails the test if a route comes back twice or has anything other than exactly
            // one arrival.
            val info = arrivals.single { it.routeID == arrival.route.id }.arrivalInfos.single()
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
            assertEquals(arrival.bus.lowFloor, info.isLowBus)
            // A stop count of 0 means the bus stands at this stop, so only the arrive-soon flag is
            // expected, not a time.
            if (arrival.stopCount == 0) assertEquals(true, info.isWillArriveSoon) else assertEquals(arrival.seconds, info.estimatedSeconds)
        }
        assertEquals(120, arrivals.single { it.name == "230" }.arrivalInfos.single().estimatedSeconds)
        // An unknown stop ID gives an empty list, not a null value.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.SACHEON; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        // The context is set on DataProvider itself, so it stays in place for later calls. The
        // stub reports no cached stops or routes and hands reloaded items back unchanged.
        DataProvider.context = object : DataProvider.Context {
            override fun loadCachedBusStopsOf(route: Route): List<BusStop>? = null
            override fun loadCachedRoutesOf(busStop: BusStop): List<Route>? = null
            override fun reloadFromDatabase(item: DataObject): DataObject = item
        }
        val dataRoute = data.route("7130001")!!
        val route = Route().apply { area = Area.SACHEON; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        val withBuses = provider.loadArrivalInfosOf(route).value!!.list
        // There is one entry per stop of the route, in order: buses stand at the first two stops
        // and none at the third.
        assertEquals(listOf(1, 1, 0), withBuses.map { it.arrivalInfos.size })
        dataRoute.buses.forEach { bus ->
            val info = withBuses[bus.at].arrivalInfos.single()
            assertEquals(bus.number, info.busNumber)
            assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("사천터미널" to "사천역", section.firstBusStop!!.name to section.lastBusStop!!.name)
        // This compares the exact class, so subclasses of IntervalElement are left out. Minutes
        // become milliseconds, so an interval of 15 gives 900,000.
        assertEquals(dataRoute.interval * 60_000L, info.filter { it.javaClass == IntervalElement::class.java }.map { (it as IntervalElement).min }.single())
        // The route takes two minutes per leg between stops: with 3 stops, 2 legs * 2 * 60,000 =
        // 240,000 ms.
        assertEquals((dataRoute.stops.size - 1) * 2 * 60_000L, info.filterIsInstance<DurationElement>().single().min)
        val company = info.filterIsInstance<CompanyElement>().single()
        assertEquals(dataRoute.company to dataRoute.phone, company.name to company.phoneNumber)
    }
}
