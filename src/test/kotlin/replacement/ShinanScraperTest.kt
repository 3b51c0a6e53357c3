package replacement

import org.junit.Assert.assertTrue
import org.junit.Test

/** Only Shinan's scraper is the INQ one (the app reads SHINAN through TAGO). */
class ShinanScraperTest {
    @Test
    fun scraperWritesEveryRouteAndStopOnce() {
        val scraped = scrapedInserts("SHINAN", route = { listOf("${it.row}, '기점발'") }, stop = { listOf(it.row) })
        // the route's meta keeps the timetable that loadInfoOf reads later
        assertTrue(scraped.routes.any { "\"start_time\":\"05:30\"" in it && "\"alloc_time\":\"88회\"" in it })
        assertTrue(scraped.err, scraped.err.isBlank())
    }
}
