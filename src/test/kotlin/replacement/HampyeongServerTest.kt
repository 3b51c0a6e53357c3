/*
 * Checks the HAMPYEONG data provider on route 46101 and its three stops: the routes and arrivals
 * at several stops, the route's stops, bus and timetable, and the scraper's inserts. busStop
 * builds a stop model from the data set by id, so the stop test can query 4601, 4602 and 4603 in
 * turn.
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

class HampyeongServerTest {
    private val data = DataSet.area("HAMPYEONG")
    private val provider get() = V2C.dataProviders[Area.HAMPYEONG]!!

    /**
     * Fails with a null pointer if the id is not in the data set.
     */
    private fun busStop(id: String) = data.stop(id)!!.let { stop ->
        BusStop().apply { area = Area.HAMPYEONG; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }
    }

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val routes = provider.loadRoutesOf(busStop("4603")).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("46101"), routes.map { it.routeID })
        assertEquals(listOf("100"), routes.map { it.name })
        // direction is the first and last stops joined by " ~ ", while lastBusStopName is the last
        // stop alone.
        assertEquals("함평터미널 ~ 학교면", routes[0].direction)
        assertEquals("학교면", routes[0].lastBusStopName)

        // The bus stands at 함평군청: one stop (2 minutes) before 학교면, at 함평군청 itself.
        val coming = provider.loadArrivalInfosOf(busStop("4603")).also { assertNull(it.exception) }.value!!.list.single().arrivalInfos.single()
        assertEquals(1, coming.estimatedBusStopCount)
        assertEquals(120, coming.estimatedSeconds)
        assertEquals("함평군청", coming.currentBusStop!!.name)
        // 4602 is where the bus stands, so its arrival is due now with zero stops.
        val soon = provider.loadArrivalInfosOf(busStop("4602")).value!!.list.single().arrivalInfos.single()
        assertEquals(true, soon.isWillArriveSoon)
        assertEquals(0, soon.estimatedBusStopCount)
        // the bus has passed the first stop
        assertTrue(provider.loadArrivalInfosOf(busStop("4601")).value!!.list.isEmpty())
        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.HAMPYEONG; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("46101")!!
        val route = Route().apply { area = Area.HAMPYEONG; routeID = dataRoute.id; name = dataRoute.name }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.name })
        assertEquals(listOf("4601", "4602", "4603"), stops.map { it.busStopID })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBusStopID })
        // Only the first stop's latitude is compared, within 1e-9.
        assertEquals(data.stopsOf(dataRoute)[0].latitude, stops[0].latitude!!, 1e-9)

        val withBuses = provider.loadArrivalInfosOf(route).also { assertNull(it.exception) }.value!!.list
        val bus = dataRoute.buses.single()
        // Guards the data: the loop below assumes the one bus stands at the second stop.
        assertEquals(1, bus.at)
        withBuses.forEachIndexed { index, stop ->
            if (index == bus.at) assertEquals(bus.number, stop.arrivalInfos.single().busNumber)
            else assertTrue(stop.arrivalInfos.isEmpty())
        }

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60000L, time.startTime)
        assertEquals(23 * 60 * 60000L, time.endTime)
        // The entry is chosen by having a min, but it is its max that must equal the data-set
        // interval in ms; for example, an interval of 12 gives 720,000.
        assertEquals(dataRoute.interval * 60000L, info.filterIsInstance<IntervalElement>().first { it !is DurationElement && it.min != null }.max)
        val company = info.filterIsInstance<CompanyElement>().single()
        // startsWith lets the provider add text after the company name.
        assertTrue(company.name!!.startsWith(dataRoute.company))
        assertEquals(dataRoute.phone, company.phoneNumber)
    }

    @Test
    fun theScraperWritesTheRoutesAndStops() {
        // The route lambda adds the route's ends as one quoted column, and err must stay empty.
        assertEquals("", scrapedInserts("HAMPYEONG", route = { listOf("'${data.ends(it)}'") }).err)
    }
}
