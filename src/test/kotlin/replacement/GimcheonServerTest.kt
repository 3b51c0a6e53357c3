/*
 * Checks the Gimcheon provider against the GIMCHEON data set, mostly with literal expectations. It
 * covers the routes and arrivals of two stops, a route's stops, its one bus, its company and
 * times, and a scraper run that includes stop coordinates.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GimcheonServerTest {
    private val data = DataSet.area("GIMCHEON")
    private val provider get() = V2C.dataProviders[Area.GIMCHEON]!!

    /**
     * Builds the app BusStop from a data-set stop; the !! throws for an unknown id.
     */
    private fun busStop(id: String) = data.stop(id)!!.let { stop ->
        BusStop().apply { area = Area.GIMCHEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
    }

    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        // 평화시장: route 11's bus stands one stop before it, at 김천역
        val routes = provider.loadRoutesOf(busStop("3400103")).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("11"), routes.map { it.name })
        assertEquals(listOf("3410001"), routes.map { it.routeID })

        // The chained single() calls require exactly one route and one arrival at 평화시장.
        val info = provider.loadArrivalInfosOf(busStop("3400103")).also { assertNull(it.exception) }.value!!.list.single().arrivalInfos.single()
        assertEquals(1, info.estimatedBusStopCount)
        assertEquals(120, info.estimatedSeconds)

        // 김천역: the bus stands there
        val here = provider.loadArrivalInfosOf(busStop("3400101")).value!!.list.single().arrivalInfos.single()
        assertEquals(0, here.estimatedBusStopCount)
        // A bus standing at the stop gives 0 stops and the arrive-soon flag.
        assertEquals(true, here.isWillArriveSoon)

        // Unknown stop "999" yields zero routes, not an exception.
        assertEquals(0, provider.loadRoutesOf(BusStop().apply { area = Area.GIMCHEON; busStopID = "999" }).value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        // The local data shadows the property, yet its initializer still reads the property,
        // because the local is not in scope until declared.
        val data = data.route("3410001")!!
        val route = Route().apply { area = Area.GIMCHEON; routeID = data.id; name = data.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("김천역", "평화시장", "김천시청"), stops.map { it.name })
        // Short ids follow route order, not sorted order: 34103 comes before 34102.
        assertEquals(listOf("34101", "34103", "34102"), stops.map { it.shortBusStopID })
        // These are the coordinates of the second stop, 평화시장, compared within 1e-9.
        assertEquals(128.118, stops[1].longitude!!, 1e-9)
        assertEquals(36.1262, stops[1].latitude!!, 1e-9)

        // one entry a bus, at the stop it stands at
        val bus = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list.single()
        assertEquals("3400101", bus.busStopID)
        assertEquals("경북71자1101", bus.arrivalInfos.single().busNumber)
        // isLowBus must be false here, not null.
        assertEquals(false, bus.arrivalInfos.single().isLowBus)

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        assertEquals("김천교통", info.filterIsInstance<CompanyElement>().single().name)
        val times = info.filterIsInstance<TimeElement>()
        // Weekday and holiday elements, in that order, each running from 05:30 (19,800,000 ms) to
        // 23:00 (82,800,000 ms).
        assertEquals(listOf(DayCondition.weekday, DayCondition.holiday), times.map { it.condition })
        for (time in times) {
            assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
            assertEquals(23 * 60 * 60_000L, time.endTime)
        }
    }

    @Test
    fun scraperWritesEveryRouteAndStop() {
        // Route rows get the route's ends appended, and stop rows get longitude and latitude after
        // the row, joined into one string.
        val scraped = scrapedInserts("GIMCHEON", route = { listOf(it.row, "'${data.ends(it)}'") }, stop = { listOf("${it.row}, ${it.longitude}, ${it.latitude}") })
        assertEquals("", scraped.err)
    }
}
