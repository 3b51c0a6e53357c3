/*
 * Checks the POHANG provider against the POHANG data set for a stop's routes and arrivals, a
 * route's stops, bus positions and info elements, and the scraper's inserts. Most expected values
 * are written out literally rather than derived from the data set. No test asserts a null
 * exception before unwrapping value.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PohangServerTest {
    private val data = DataSet.area("POHANG")
    private val provider get() = V2C.dataProviders[Area.POHANG]!!

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        val stop = data.stop("702002")!!
        val busStop = BusStop().apply { area = Area.POHANG; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
        val routes = provider.loadRoutesOf(busStop).value!!.list
        assertEquals(listOf("120", "220"), routes.map { it.name })
        assertEquals(listOf("지선", "간선"), routes.map { it.type })
        // The direction of 120 is its last stop, 포항역.
        assertEquals("포항역", routes[0].direction)

        // 포항시청: 120's nearest bus stands there (0 stops), 220's at 포항역 (1 stop, 2 minutes)
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associate { it.routeID to it.arrivalInfos.single() }
        assertEquals(0, arrivals.getValue("7020001").estimatedBusStopCount)
        assertEquals(0, arrivals.getValue("7020001").estimatedSeconds)
        assertEquals(1, arrivals.getValue("7020002").estimatedBusStopCount)
        assertEquals(120, arrivals.getValue("7020002").estimatedSeconds)
        // An unknown stop gives an empty list.
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.POHANG; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // The route is built from a literal id and name, not from the data set.
        val route = Route().apply { area = Area.POHANG; routeID = "7020001"; name = "120" }
        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("포항터미널", "포항시청", "포항역"), stops.map { it.name })
        assertEquals(listOf("7021", "7022", "7023"), stops.map { it.shortBusStopID })
        assertEquals(129.3435, stops[0].longitude!!, 1e-9)
        // buses stand at 포항터미널 and 포항시청
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // One bus at each of the first two stops, none at the last.
        assertEquals(listOf(1, 1, 0), positions.map { it.arrivalInfos.size })
        assertEquals(BusStop.ArrivalInfo.State.arrived, positions[0].arrivalInfos.single().state)

        val info = provider.loadInfoOf(route).value!!
        // The section element spans the route's first and last stops.
        assertEquals("포항터미널", info.filterIsInstance<SectionElement>().single().firstBusStop!!.name)
        assertEquals("포항역", info.filterIsInstance<SectionElement>().single().lastBusStop!!.name)
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 60 * 60_000L, time.endTime)
        assertEquals(12 * 60_000L, info.filterIsInstance<IntervalElement>().single().min)
        // 05:30 to 23:00 every 12 minutes
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
        // Unlike stop lookups, an unknown route's info comes back as an exception.
        assertTrue(provider.loadInfoOf(Route().apply { area = Area.POHANG; routeID = "999" }).exception != null)
    }

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        // Route lines must hold the id and name row and the quoted type, and stop lines the whole
        // row. checkInserts already requires one line each.
        scrapedInserts("POHANG", route = { listOf("${it.row}, '${it.type}'") }, stop = { listOf(it.row) })
    }
}
