/*
 * Checks the GYEONGGI data provider against its data set: a stop's routes and the next bus of
 * each, a route's stops with bus positions and info elements, and a scraper run. Stops and routes
 * are looked up by data-set id, and each result's exception is asserted null before its value is
 * read.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class GyeonggiTest {
    private val data = DataSet.area("GYEONGGI")
    private val provider get() = V2C.dataProviders[Area.GYEONGGI]!!


    @Test
    fun stopGivesItsRoutesAndTheNextBusOfEach() {
        val stop = data.stop("200000002")!!
        val busStop = BusStop().apply { area = Area.GYEONGGI; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        // Compared as sets, so the order in which the stop's routes come back is not checked.
        assertEquals(data.routesAt(stop).map { it.name }.toSet(), routes.value!!.list.map { it.name }.toSet())
        assertEquals("수원시청", routes.value!!.list.first { it.name == "13" }.lastBusStopName)

        val arrivals = provider.loadArrivalInfosOf(busStop)
        assertNull(arrivals.exception)
        // Each expected arrival is matched by route id and must be that route's single arrival,
        // with stop count, seconds and low-floor flag equal to the data set's.
        for (expected in data.arrivalsAt(stop)) {
            val route = arrivals.value!!.list.first { it.routeID == expected.route.id }
            val info = route.arrivalInfos.single()
            assertEquals(expected.stopCount, info.estimatedBusStopCount)
            assertEquals(expected.seconds, info.estimatedSeconds)
            assertEquals(expected.bus.lowFloor, info.isLowBus)
        }
        // 13 comes from 수원역, one stop before; 7-2 stands at 팔달문
        assertEquals(120, arrivals.value!!.list.first { it.name == "13" }.arrivalInfos.single().estimatedSeconds)
        assertEquals(0, arrivals.value!!.list.first { it.name == "7-2" }.arrivalInfos.single().estimatedBusStopCount)
    }

    @Test
    fun routeGivesItsStopsBusesAndInfo() {
        // Shadows the class's data with the route record for the rest of the test.
        val data = data.route("200000102")!!
        val route = AppRoute().apply { area = Area.GYEONGGI; routeID = data.id; name = data.name; type = "일반" }

        // Arrival info for a route returns the route's stops in order, each carrying the buses
        // standing at it.
        val stops = provider.loadArrivalInfosOf(route)
        assertNull(stops.exception)
        assertEquals(listOf("수원시청", "팔달문", "수원역"), stops.value!!.list.map { it.name })
        assertEquals(listOf("20003", "20002", "20001"), stops.value!!.list.map { it.shortBusStopID })
        val withBus = stops.value!!.list.filter { it.arrivalInfos.isNotEmpty() }
        assertEquals(listOf("팔달문"), withBus.map { it.name })
        val bus = withBus.single().arrivalInfos.single()
        assertEquals("경기70아7002", bus.busNumber)
        assertEquals(BusStop.ArrivalInfo.State.arrived, bus.state)
        assertEquals(false, bus.isLowBus)

        val info = provider.loadInfoOf(route)
        assertNull(info.exception)
        val section = info.value!!.filterIsInstance<SectionElement>().single()
        assertEquals("수원시청", section.firstBusStop?.name)
        assertEquals("수원역", section.lastBusStop?.name)
        // The first TimeElement is taken as the weekday one; its end, 23 × 3,600,000, is
        // 82,800,000 ms.
        val weekday = info.value!!.filterIsInstance<TimeElement>().first()
        assertEquals((5 * 60 + 30) * 60_000L, weekday.startTime)
        assertEquals(23 * 3_600_000L, weekday.endTime)
        assertEquals(12 * 60_000L, info.value!!.filterIsInstance<IntervalElement>().first().min)
        // An exact class match, so a subclass of CompanyElement in the info does not count toward
        // single.
        val company = info.value!!.single { it::class == CompanyElement::class } as CompanyElement
        assertEquals("경기버스", company.name)
        assertEquals("031-000-0072", company.phoneNumber)
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // The result is not inspected; the test fails only if scrapedInserts itself fails.
        scrapedInserts("GYEONGGI", route = { listOf(data.ends(it)) })
    }
}
