package replacement

import org.junit.Test

/** V2C hands YEONGAM's stops and routes to Tago; only its scraper uses its.mokpo.go.kr (area_code 338). */
class YeongamServerTest {
    @Test
    fun theScraperWritesTheRoutesAndStops() = checkMokpoScraper("YEONGAM")
}
