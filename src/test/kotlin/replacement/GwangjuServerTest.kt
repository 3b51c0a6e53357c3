/*
 * Checks the GWANGJU data provider against its data set through the structured model classes. Each
 * call's exception is asserted null before its value is read, so a failed request reports itself
 * rather than surfacing as a null pointer. The tests cover a stop's routes and arrival estimates,
 * a route's stops, bus positions and info elements, and the scraper's inserts.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DurationElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GwangjuServerTest {
    private val data = DataSet.area("GWANGJU")
    /**
     * The map is read on each access, and the !! fails the test if no provider is registered for
     * the area.
     */
    private val provider get() = V2C.dataProviders[Area.GWANGJU]!!

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stop("2003")!!
        val busStop = BusStop().apply { area = Area.GWANGJU; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        // Order matters: the stop's routes must come back in this sequence, each with its own last
        // stop name.
        assertEquals(listOf("송정98", "금남55"), routes.map { it.name })
        assertEquals(listOf("광주시청", "금남로4가"), routes.map { it.lastBusStopName })
        assertEquals("급행간선", routes[0].type)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // 금남55's bus stands at this stop; 송정98's two stops before it, at 광주역.
        val soon = arrivals.first { it.name == "금남55" }.arrivalInfos.single()
        assertEquals(true, soon.isWillArriveSoon)
        assertEquals(0, soon.estimatedBusStopCount)
        val coming = arrivals.first { it.name == "송정98" }.arrivalInfos.single()
        assertEquals(2, coming.estimatedBusStopCount)
        assertEquals(data.arrivalsAt(stop).first { it.route.id == "10101" }.seconds, coming.estimatedSeconds)
        // Two stops at 120 seconds a stop gives 240, and the line above ties the same figure to
        // the data set.
        assertEquals(240, coming.estimatedSeconds)
        assertEquals("광주역", coming.currentBusStop!!.name)
        assertEquals(true, coming.isLowBus)

        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GWANGJU; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("10101")!!
        val route = Route().apply { area = Area.GWANGJU; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("광주역", "금남로4가", "광주시청"), stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Coordinates are compared within 1e-9, so they must match to nine decimal places.
        assertEquals(35.1653, stops[0].latitude!!, 1e-9)
        assertEquals(126.9093, stops[0].longitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        val bus = dataRoute.buses.single()
        // The stop whose index equals the bus's at holds the single bus, arrived and low-floor,
        // and every other stop holds none.
        withBuses.forEachIndexed { index, stop ->
            if (index == bus.at) {
                val info = stop.arrivalInfos.single()
                assertEquals(bus.number, info.busNumber)
                assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)
                assertEquals(true, info.isLowBus)
            } else {
                assertTrue(stop.arrivalInfos.isEmpty())
            }
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // Times are milliseconds from midnight: 05:30 is 330 minutes, or 19,800,000 ms.
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
        // Skips any DurationElement and takes the first interval that carries a minimum, which
        // must equal the data set's interval converted to ms.
        val interval = info.filterIsInstance<IntervalElement>().first { it !is DurationElement && it.min != null }
        assertEquals(dataRoute.interval * 60000L, interval.min)
        // the server writes the running time "약N분", 2 minutes a stop
        assertEquals((dataRoute.stops.size - 1) * 2 * 60000L, info.filterIsInstance<DurationElement>().single().min)
        val company = info.filterIsInstance<CompanyElement>().single()
        assertTrue(company.name!!.startsWith(dataRoute.company))
        assertEquals(dataRoute.phone, company.phoneNumber)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route lambda supplies the extra route columns, the quoted ends and type, and the
        // scraper must write nothing to err.
        assertEquals("", scrapedInserts("GWANGJU", route = { listOf("'${data.ends(it)}'", "'급행간선'") }).err)
    }
}
