/*
 * Checks the Chuncheon provider and scraper over the CHUNCHEON fixture. The route test does not
 * build its Route by hand. It runs ChuncheonScraper with a ResultWriter that collects every
 * written object and takes the route with the fixture id. loadBusStopsOf and loadInfoOf therefore
 * see the route meta as the scraper wrote it.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.koreabus.scraper.AbstractScraper
import net.velrotor.kotlin.koreabus.scraper.ChuncheonScraper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import net.velrotor.kotlin.koreabus.model.Route as AppRoute

class ChuncheonServerTest {
    private val data = DataSet.area("CHUNCHEON")
    private val provider get() = V2C.dataProviders[Area.CHUNCHEON]!!

    @Test
    fun aStopsRoutesCarryTheirNextBus() {
        val stop = data.stop("707002")!!
        val busStop = BusStop().apply { area = Area.CHUNCHEON; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
        // The ordered id–name pairs must match the fixture exactly.
        assertEquals(data.routesAt(stop).map { it.id to it.name }, routes.map { it.routeID to it.name })
        // The first route's meta must carry a days field that reads as 매일.
        assertEquals("매일", routes[0].meta!!["days"].asString)

        val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
        // 170's second bus stands at 춘천시청; 270's bus is one stop before it, at 춘천역
        assertEquals(0, arrivals.single { it.name == "170" }.arrivalInfos.single().estimatedSeconds)
        assertEquals(120, arrivals.single { it.name == "270" }.arrivalInfos.single().estimatedSeconds)
        // Every fixture arrival must match, by route id, the seconds of the single arrival the
        // provider gives.
        for (expected in data.arrivalsAt(stop))
            assertEquals(expected.seconds, arrivals.single { it.routeID == expected.route.id }.arrivalInfos.single().estimatedSeconds)

        assertTrue(provider.loadRoutesOf(BusStop().apply { area = Area.CHUNCHEON; busStopID = "0" }).value!!.list.isEmpty())
    }

    @Test
    fun aRoutesStopsAndTimetable() {
        val dataRoute = data.route("7070001")!!
        // the route as the app has it: written by the scraper, with its meta
        val written = mutableListOf<DataObject>()
        // scrap() runs a full scrape, and every item it writes is appended to written.
        ChuncheonScraper().apply { resultWriter = object : AbstractScraper.ResultWriter { override fun write(item: DataObject) { written += item } } }.scrap()
        // single fails unless the scrape wrote exactly one route with this id.
        val route = written.filterIsInstance<AppRoute>().single { it.routeID == dataRoute.id }

        val stops = provider.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
        assertEquals(listOf("춘천터미널", "춘천시청", "춘천역"), stops.map { it.name })
        assertEquals(dataRoute.stops, stops.map { it.busStopID })

        val info = provider.loadInfoOf(route).also { assertNull(it.exception) }.value!!
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 3_600_000L, time.endTime)
        // every 12 minutes from 05:30 to 23:00
        assertEquals(88, info.filterIsInstance<CountElement>().single().count)
        // The timetable text lists departures from 05:30 in 12-minute steps, comma-separated.
        assertTrue(info.filterIsInstance<TextElement>().single().value!!.startsWith("05:30, 05:42, 05:54"))
    }

    @Test
    fun scraperWritesTheDataSetsRoutesAndStops() {
        // Expected fragments per route are its last stop followed by 방면, in quotes, and the first
        // time, 05:30.
        scrapedInserts("CHUNCHEON", route = { listOf("'${data.stopsOf(it).last().name} 방면'", "05:30") })
    }
}
