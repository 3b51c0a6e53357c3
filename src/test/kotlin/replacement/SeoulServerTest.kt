/*
 * Checks the Seoul provider against the SEOUL data set: a stop's routes and arrivals, a route's
 * stops, per-stop bus positions and information, and a real scraper run. The scraper test swaps
 * System.out for an in-memory buffer for the whole process. It runs the scraper in a daemon thread
 * until the expected INSERT lines appear, then interrupts it. System.out is restored in a finally
 * block before the captured lines are checked.
 */
package replacement

import net.velrotor.koreabusappcore.V2C
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class SeoulServerTest {
    private val data = DataSet.area("SEOUL")
    /**
     * A getter, so the registry is read on every use; the !! throws if SEOUL has no provider.
     */
    private val provider get() = V2C.dataProviders[Area.SEOUL]!!


    @Test
    fun stopRoutesAndArrivalsFollowBusPositions() {
        val stop = data.stop("100000003")!!
        val busStop = BusStop().apply { area = Area.SEOUL; busStopID = stop.id; shortBusStopID = stop.shortId; name = stop.name }

        val routes = provider.loadRoutesOf(busStop)
        assertNull(routes.exception)
        assertEquals(listOf("101", "402"), routes.value!!.list.map { it.name })
        assertEquals(listOf("간선버스", "간선버스"), routes.value!!.list.map { it.type })

        // 시청앞: route 101's buses stand at 숭례문 (1 stop before) and 광화문 (passed), so the first
        // comes in 2 minutes and there is no second; route 402's bus stands at 광화문, 1 stop before.
        val arrivals = provider.loadArrivalInfosOf(busStop).value!!.list.associateBy { it.routeID }
        val first101 = arrivals.getValue("100100001").arrivalInfos
        assertEquals(1, first101[0].estimatedBusStopCount)
        assertEquals(120, first101[0].estimatedSeconds)
        // The second entry only marks that no further bus comes.
        assertEquals(true, first101[1].isEnd)
        val first402 = arrivals.getValue("100100002").arrivalInfos
        assertEquals(1, first402[0].estimatedBusStopCount)
        assertEquals(120, first402[0].estimatedSeconds)

        // Only the short stop ID is set, so the unknown stop is looked up by that ID.
        val unknown = provider.loadRoutesOf(BusStop().apply { area = Area.SEOUL; shortBusStopID = "99999" })
        assertEquals(0, unknown.value!!.list.size)
    }

    @Test
    fun routeStopsBusesAndInfo() {
        val data = data.route("100100001")!!
        val route = Route().apply { area = Area.SEOUL; routeID = data.id; name = data.name }

        val stops = provider.loadBusStopsOf(route).value!!.list
        assertEquals(listOf("서울역버스환승센터", "숭례문", "시청앞", "광화문"), stops.map { it.name })
        assertEquals(listOf("01001", "01002", "01003", "01004"), stops.map { it.shortBusStopID })
        assertEquals(126.9727, stops[0].longitude!!, 1e-9)
        val positions = provider.loadArrivalInfosOf(route).value!!.list
        // Every stop of the route gets an entry, which is empty where no bus stands.
        assertEquals(listOf(emptyList(), listOf("서울70사1001"), emptyList(), listOf("서울70사1002")),
            positions.map { stop -> stop.arrivalInfos.map { it.busNumber } })
        assertEquals(true, positions[1].arrivalInfos.single().isLowBus)
        assertEquals(false, positions[3].arrivalInfos.single().isLowBus)

        val info = provider.loadInfoOf(route).value!!
        val section = info.filterIsInstance<SectionElement>().single()
        assertEquals("서울역버스환승센터", section.firstBusStop!!.name)
        assertEquals("광화문", section.lastBusStop!!.name)
        val time = info.filterIsInstance<TimeElement>().single()
        assertEquals(DayCondition.weekday, time.condition)
        // 05:30 is 330 minutes, or 19,800,000 ms; 23:00 is 82,800,000 ms.
        assertEquals((5 * 60 + 30) * 60_000L, time.startTime)
        assertEquals(23 * 60 * 60_000L, time.endTime)
        // A 12-minute interval is 720,000 ms.
        assertEquals(12 * 60_000L, info.filterIsInstance<IntervalElement>().single().min)
        val company = info.filterIsInstance<CompanyElement>().single()
        assertEquals("서울버스", company.name)
        assertEquals("02-000-0101", company.phoneNumber)
    }

    /**
     * The scraper searches 0 to 9999 and pauses 5 s before every hundredth search (about 8 minutes
     * in all); every route of the data set comes back from the first searches, so the scraper runs
     * in its own thread until its output is complete and is then interrupted in its first pause.
     */
    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        val buffer = ByteArrayOutputStream()
        val out = System.out
        // One INSERT line is expected per route and per stop in the data set.
        val expected = data.routes.size + data.stops.size
        // Re-reads the whole buffer on each call and keeps only the lines that start with INSERT.
        fun lines() = buffer.toString("UTF-8").lines().filter { it.startsWith("INSERT") }
        // Autoflush is on, so each printed line reaches the buffer at once for the polling loop.
        System.setOut(PrintStream(buffer, true, "UTF-8"))
        val scraper = Thread { net.velrotor.kotlin.koreabus.scraper.main(arrayOf("SEOUL")) }.apply {
            // A daemon thread does not keep the JVM alive if the join below times out.
            isDaemon = true
            // Swallows whatever the thread throws, such as on interrupt, so nothing is printed for
            // it.
            setUncaughtExceptionHandler { _, _ -> }
        }
        try {
            scraper.start()
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 50 ms until enough INSERT lines appear or 60 seconds pass. A timeout
            // falls through to the checks with fewer lines.
            while (lines().size < expected && System.currentTimeMillis() < deadline) Thread.sleep(50)
            scraper.interrupt()
            // Waits at most 10 seconds for the thread to end.
            scraper.join(10_000)
        } finally {
            // Restored even if the wait throws, so later tests print to the console again.
            System.setOut(out)
        }
        // Route rows are expected with the route type appended to the data set's row.
        val lines = checkInserts("SEOUL", buffer.toString("UTF-8"), "", route = { listOf("${it.row}, '간선버스'") }, stop = { listOf(it.row) }).lines
        // Some INSERT line must hold the section text made of the first and last stop names.
        assertTrue(lines.any { "서울역버스환승센터 ~ 광화문" in it })
    }
}
