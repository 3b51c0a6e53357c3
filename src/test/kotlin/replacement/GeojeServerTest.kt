/*
 * Checks the Geoje provider against the GEOJE data set. It covers routes and arrivals at one stop,
 * one route's stops and buses, the route info link, and a scraper run. Arrivals are paired with
 * the data set by position, so their order must equal the data set's order.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeojeServerTest {
    private val data = DataSet.area("GEOJE")
    private val provider get() = V2C.dataProviders[Area.GEOJE]!!

    @Test
    fun aStopsRoutesAndArrivals() {
        val stop = data.stop("711002")!!
        val busStop = BusStop().apply { area = Area.GEOJE; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
        // Here subtitleComponents is read as a plain string naming both ends.
        assertEquals("거제터미널-거제역", routes.first().meta!!["subtitleComponents"].asString)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        val expected = data.arrivalsAt(stop)
        assertEquals(expected.map { it.route.name }, arrivals.map { it.name })
        // zip pairs entries by position, which is sound only because the names were asserted equal
        // just above.
        arrivals.zip(expected).forEach { (route, arrival) ->
            val info = route.arrivalInfos.single()
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
            // A bus at the stop is checked by the arrive-soon flag, and the others by seconds.
            if (arrival.stopCount == 0) assertEquals(true, info.isWillArriveSoon) else assertEquals(arrival.seconds, info.estimatedSeconds)
        }
        // 110's bus at 거제시청 itself, 210's one stop before at 거제역
        assertEquals(listOf(0, 1), arrivals.map { it.arrivalInfos.single().estimatedBusStopCount })
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.GEOJE; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.route("7110001")!!
        val route = Route().apply { area = Area.GEOJE; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Bus positions come as one entry per route stop, and bus.at indexes into them.
        val withBuses = provider.loadArrivalInfosOf(route).value!!.list
        dataRoute.buses.forEach { bus ->
            val info = withBuses[bus.at].arrivalInfos.single()
            assertEquals(bus.number, info.busNumber)
            assertEquals(BusStop.ArrivalInfo.State.arrived, info.state)
            // A low-floor bus adds the single component 저상; other buses add none.
            assertEquals(if (bus.lowFloor) listOf("저상") else emptyList<String>(), info.additionalComponents)
        }
        // There are buses at the first two stops and none at the third.
        assertEquals(listOf(1, 1, 0), withBuses.map { it.arrivalInfos.size })

        val link = provider.loadInfoOf(route).value!!.filterIsInstance<TextElement>().single()
        // The link itself serves as the failure message; it must carry the route's id and name as
        // query parameters.
        assertTrue(link.value!!, link.value!!.contains("searchLineId=${dataRoute.id}&searchRoute=${dataRoute.name}"))
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // Passes only when the scraper's err is the empty string.
        assertEquals("", scrapedInserts("GEOJE").err)
    }
}
