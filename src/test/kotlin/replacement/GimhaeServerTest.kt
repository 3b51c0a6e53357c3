/*
 * Checks the Gimhae provider against the GIMHAE data set. It covers routes and arrivals at a stop,
 * then a route's stops, buses and info, including section, times, interval, count and company.
 * Expected values mostly come from the data set: arrivals are keyed by route name, and the info
 * count follows the route's buses.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GimhaeServerTest {
    private val data = DataSet.area("GIMHAE")
    private val provider get() = V2C.dataProviders[Area.GIMHAE]!!

    @Test
    fun aStopsRoutesAndArrivals() {
        val stop = data.stop("712002")!!
        val busStop = BusStop().apply { area = Area.GIMHAE; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
        // A route's type carries its number and its two ends joined by ~.
        assertEquals("1, 김해터미널~김해역", routes.first().type)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // Keyed by route name, so names must be unique at this stop.
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        // Arrival routes come in the same order as the stop's routes.
        assertEquals(data.routesAt(stop).map { it.name }, arrivals.map { it.name })
        for (route in arrivals) {
            val info = route.arrivalInfos.single()
            val arrival = expected.getValue(route.name!!)
            // The current stop is the route's stop at the bus's index, and the direction is its
            // last stop.
            assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
            assertEquals(data.stop(arrival.route.stops.last())!!.name, info.direction)
            assertEquals(arrival.bus.lowFloor, info.isLowBus)
            // A bus at the stop is checked by the arrive-soon flag, and the others by seconds.
            if (arrival.stopCount == 0) assertEquals(true, info.isWillArriveSoon) else assertEquals(arrival.seconds, info.estimatedSeconds)
        }
        // 220's bus is one stop (2 minutes) away
        assertEquals(120, arrivals.single { it.name == "220" }.arrivalInfos.single().estimatedSeconds)
        // Stop id "0" yields an empty list.
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GIMHAE; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("7120001")!!
        val route = Route().apply { area = Area.GIMHAE; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Latitude is compared with the data set's value, not a literal.
        assertEquals(data.stopsOf(dataRoute)[0].latitude, stops[0].latitude!!, 1e-9)
        val withBuses = provider.loadArrivalInfosOf(route).value!!.list
        // There are buses at the first two stops and none at the third.
        assertEquals(listOf(1, 1, 0), withBuses.map { it.arrivalInfos.size })
        dataRoute.buses.forEach { bus ->
            val info = withBuses[bus.at].arrivalInfos.single()
            // Only the last four characters of the plate are reported, so 경북71자1101 would read
            // 1101.
            assertEquals(bus.number.takeLast(4), info.busNumber)
            assertEquals(bus.lowFloor, info.isLowBus)
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("김해터미널", section.firstBusStop!!.name)
        assertEquals("김해역", section.lastBusStop!!.name)
        // The first time element runs from 05:30 to 23:00, that is, from 19,800,000 to 82,800,000
        // ms.
        val first = info.filterIsInstance<TimeElement>().first()
        assertEquals((5 * 60 + 30) * 60_000L, first.startTime)
        assertEquals(23 * 60 * 60_000L, first.endTime)
        // The interval is in minutes in the data set, so 15 would give 900,000 ms.
        assertEquals(dataRoute.interval * 60_000L, info.filterIsInstance<IntervalElement>().single().min)
        // The run count equals the number of buses on the route.
        assertEquals(dataRoute.buses.size, info.filterIsInstance<CountElement>().single().count)
        val company = info.filterIsInstance<CompanyElement>().single()
        // Company name and phone number are compared as one pair.
        assertEquals(dataRoute.company to dataRoute.phone, company.name to company.phoneNumber)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        assertEquals("", scrapedInserts("GIMHAE").err)
    }
}
