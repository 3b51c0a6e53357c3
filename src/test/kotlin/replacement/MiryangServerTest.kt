/*
 * Checks the MIRYANG provider against the MIRYANG data set: a stop's routes with their arrivals, a
 * route's stops, buses and info, and the scraper's inserts. Expectations are derived from the data
 * set rather than written out. The exceptions are the 240 route's 120 seconds, the 1, 1, 0 bus
 * counts and the next-stop text in the scraper output.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MiryangServerTest {
    private val data = DataSet.area("MIRYANG")
    private val provider get() = V2C.dataProviders[Area.MIRYANG]!!

    @Test
    fun aStopsRoutesWithTheirArrivals() {
        val stop = data.stop("714002")!!
        val busStop = BusStop().apply { area = Area.MIRYANG; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
        // Each route's last stop name comes from the last id in its data-set stop list.
        assertEquals(data.routesAt(stop).map { data.stop(it.stops.last())!!.name }, routes.map { it.lastBusStopName })
        assertEquals(data.routesAt(stop).map { it.type }, routes.map { it.type })

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        for (arrival in data.arrivalsAt(stop)) {
            val info = arrivals.single { it.routeID == arrival.route.id }.arrivalInfos.single()
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            // The current stop is where the bus stands: the route's stop at index bus.at.
            assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
            assertEquals(arrival.bus.lowFloor, info.isLowBus)
            // Seconds are checked only for a bus still on its way; one already at the stop is left
            // unchecked.
            if (arrival.stopCount > 0) assertEquals(arrival.seconds, info.estimatedSeconds)
        }
        assertEquals(120, arrivals.single { it.name == "240" }.arrivalInfos.single().estimatedSeconds)
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.MIRYANG; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("7140001")!!
        val route = Route().apply { area = Area.MIRYANG; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(dataRoute.stops, stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        val withBuses = provider.loadArrivalInfosOf(route).value!!.list
        // With buses at indexes 0 and 1 of three stops, the sizes are 1, 1 and 0; bus.at below
        // indexes this list.
        assertEquals(listOf(1, 1, 0), withBuses.map { it.arrivalInfos.size })
        dataRoute.buses.forEach { bus ->
            val info = withBuses[bus.at].arrivalInfos.single()
            assertEquals(bus.number, info.busNumber)
            assertEquals(bus.lowFloor, info.isLowBus)
            // A bus at one of the route's stops is reported arrived.
            assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val company = info.filterIsInstance<CompanyElement>().single()
        // The single company element must carry the data set's company name and phone number.
        assertEquals(dataRoute.company to dataRoute.phone, company.name to company.phoneNumber)
        // The text element's value must end with the line_id query built from the route id.
        assertTrue(info.filterIsInstance<TextElement>().single().value!!.endsWith("line_id=${dataRoute.id}&line_type=ALL"))
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        val scraped = scrapedInserts("MIRYANG", route = { listOf("'${data.ends(it)}'") })
        // err must be wholly empty, which is stricter than checkInserts' 'MIRYANG:' check.
        assertEquals("", scraped.err)
        // 밀양터미널's next stop on 140 is 밀양시청
        assertTrue(scraped.lines.any { "'714001'" in it && "다음 정류소: 밀양시청" in it })
    }
}
