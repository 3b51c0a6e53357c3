package replacement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Only Shinan's scraper is the INQ one (the app reads SHINAN through TAGO). */
class ShinanScraperTest {
    private val data = DataSet.area("SHINAN")

    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        val (out, err) = scrap("SHINAN")
        val lines = out.lines().filter { it.startsWith("INSERT") }
        for (route in data.routes) {
            assertEquals(1, lines.count { it.startsWith("INSERT INTO route") && "'${route.id}', '${route.name}', '기점발'" in it })
        }
        for (stop in data.stops) {
            assertEquals(1, lines.count { it.startsWith("INSERT INTO bus_stop") && "'${stop.id}', '${stop.shortId}', '${stop.name}'" in it })
        }
        assertEquals(data.routes.size + data.stops.size, lines.size)
        // the route's meta keeps the timetable that loadInfoOf reads later
        assertTrue(lines.any { it.startsWith("INSERT INTO route") && "\"start_time\":\"05:30\"" in it && "\"alloc_time\":\"88회\"" in it })
        assertTrue(err, err.isBlank())
    }
}
