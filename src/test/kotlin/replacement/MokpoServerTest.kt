/*
 * Shares the provider and scraper tests of the MOKPO and MUAN areas. MokpoFamilyTest takes an area
 * name and an Area, and each subclass runs every test against that pair. Stop calls and the first
 * route's stops come from the shared checkStopCalls and checkRouteStops helpers. The rest checks
 * bus positions, service times and run counts.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The scraper of an area on its.mokpo.go.kr writes that area's routes and stops, and no other's. */
internal fun checkMokpoScraper(areaName: String) {
    val data = DataSet.area(areaName)
    assertEquals("", scrapedInserts(areaName, route = { listOf("'${data.ends(it)}'") }).err)
}

/** The provider calls of an area on its.mokpo.go.kr (MOKPO, MUAN), checked against the data set. */
abstract class MokpoFamilyTest(private val areaName: String, private val area: Area) {
    private val data = DataSet.area(areaName)
    private val provider get() = V2C.dataProviders[area]!!

    /**
     * Delegates to checkStopCalls with this area's data set.
     */
    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() = checkStopCalls(area, data)

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes[0]
        val route = checkRouteStops(area, data)

        val positions = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // Every stop of the route is listed; the filter below keeps those holding a bus.
        assertEquals(dataRoute.stops, positions.map { it.busStopID })
        val withBuses = positions.filter { it.arrivalInfos.isNotEmpty() }
        assertEquals(dataRoute.buses.map { dataRoute.stops[it.at] }, withBuses.map { it.busStopID })
        assertEquals(dataRoute.buses.map { it.number }, withBuses.map { it.arrivalInfos.single().busNumber })
        assertTrue(withBuses.all { it.arrivalInfos.single().state == BusStop.ArrivalInfo.State.arrived })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // Turns "05:30" into (5 * 60 + 30) * 60_000 = 19,800,000 ms.
        fun millis(time: String) = (time.substringBefore(":").toLong() * 60 + time.substringAfter(":").toLong()) * 60_000
        assertEquals(millis(dataRoute.firstTime), time.startTime)
        assertEquals(millis(dataRoute.lastTime), time.endTime)
        // Integer division: 05:30 to 23:00 every 12 minutes gives 1050 / 12 = 87, plus the first
        // run, 88.
        val runs = ((millis(dataRoute.lastTime) - millis(dataRoute.firstTime)) / 60_000 / dataRoute.interval + 1).toInt()
        // ALLOC_TIME's runs, then T_ALLOC_TIME's weekday and weekend runs
        val counts = info.filterIsInstance<CountElement>()
        // All three count elements must equal that run count.
        assertEquals(listOf(runs, runs, runs), counts.map { it.count })
        assertEquals(listOf(null, DayCondition.weekday, DayCondition.weekend), counts.map { it.condition })

        // The qualified this is needed because inside apply a bare area would be the Route's own
        // property.
        assertTrue(provider.loadBusStopsOf(Route().apply { this.area = this@MokpoFamilyTest.area; routeID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() = checkMokpoScraper(areaName)
}

class MokpoServerTest : MokpoFamilyTest("MOKPO", Area.MOKPO)
