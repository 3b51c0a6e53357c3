/*
 * Defines shared checks for areas on the same bus-info software, parameterised by area name and
 * Area, and instantiates them for Gongju. The stop test and the route-stop checks are delegated to
 * checkStopCalls and checkRouteStops. The route test then checks bus positions, times and run
 * counts derived from the data set's first route.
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

/** The provider and scraper of an area on the bus-info software (GONGJU, GWANGYANG), checked against the data set. */
abstract class BusInfoFamilyTest(private val areaName: String, private val area: Area) {
    private val data = DataSet.area(areaName)
    private val provider get() = V2C.dataProviders[area]!!

    private fun busStop(stop: Stop) = BusStop().apply { this.area = this@BusInfoFamilyTest.area; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() = checkStopCalls(area, data)

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes[0]
        val route = checkRouteStops(area, data)

        val positions = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        // One position entry per bus, at the stop its index points to, in the data set's bus
        // order.
        assertEquals(dataRoute.buses.map { dataRoute.stops[it.at] }, positions.map { it.busStopID })
        assertEquals(dataRoute.buses.map { it.number }, positions.map { it.arrivalInfos.single().busNumber })
        assertTrue(positions.all { it.arrivalInfos.single().state == BusStop.ArrivalInfo.State.arrived })

        // the times come with the route as the stop's route list (or the scraper) gives it
        val stop = data.stop(dataRoute.stops.first())!!
        // single throws if the route appears zero times or more than once at its first stop.
        val listed = provider.loadRoutesOf(busStop(stop)).value!!.list.single { it.routeID == dataRoute.id }
        val info = provider.loadInfoOf(listed).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        // Turns HH:MM into milliseconds from midnight, so 05:30 gives 330 * 60,000 = 19,800,000.
        fun millis(time: String) = (time.substringBefore(":").toLong() * 60 + time.substringAfter(":").toLong()) * 60_000
        assertEquals(millis(dataRoute.firstTime), time.startTime)
        assertEquals(millis(dataRoute.lastTime), time.endTime)
        // Counts runs from the first to the last departure at the interval, inclusive, so 06:00 to
        // 22:00 every 20 minutes gives 960 / 20 + 1 = 49.
        val runs = ((millis(dataRoute.lastTime) - millis(dataRoute.firstTime)) / 60_000 / dataRoute.interval + 1).toInt()
        val counts = info.filterIsInstance<CountElement>()
        // Weekday and weekend counts, in that order, must both equal runs.
        assertEquals(listOf(DayCondition.weekday, DayCondition.weekend), counts.map { it.condition })
        assertTrue(counts.all { it.count == runs })

        // An unknown route id gives an empty stop list, not an exception.
        assertTrue(provider.loadBusStopsOf(Route().apply { this.area = this@BusInfoFamilyTest.area; routeID = "1" }).value!!.list.isEmpty())
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route columns are the route's ends joined by ~, followed by its first and last
        // times.
        assertEquals("", scrapedInserts(areaName, route = { listOf("${data.ends(it, "~")}'", it.firstTime, it.lastTime) }).err)
    }
}

class GongjuServerTest : BusInfoFamilyTest("GONGJU", Area.GONGJU)
