/*
 * Scrapes Busan bus routes and their stops into Route and BusStop records. scrap walks ten listing
 * pages by key and parses each route block from the HTML. It writes each new route, then calls
 * scrapBusStops to fetch that route's stop list as XML. The two ID lists are shared across all
 * pages and routes, so a route or stop already seen is written only once per instance.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.padStartIfOverZero

import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class BusanScraper : AbstractScraper() {
    /**
     * Stop IDs already written, checked by scrapBusStops so stops shared between routes are
     * emitted once.
     */
    private val busStopIDs: MutableList<String> = mutableListOf()
    private val routeIDs: MutableList<String> = mutableListOf()

    override fun scrap() {
        for (i in 0 until 10) { // 0 ~ 9
            val url =
                "http://bus.busan.go.kr/busanBIMS/bus_map/frm_busRoute.asp?key=${i}"

            val (htmlDocument: Document?, exception: Exception?) = HTTPRequestUtility.getInstance().requestSync<Document>(
                url,
                "GET",
                null,
                null,
                null,
                "euc-kr",
                true
            )

            // A failed page request is recorded and ends the whole scrape, so later keys are not
            // fetched.
            if (exception != null) {
                exceptions.add(exception)
                return
            }

            val routes: Elements = htmlDocument!!.select("div.bline_result")
            for (route in routes) {
                val type: String = route.select("p.busno img").attr("alt")
                val name: String = route.select("p.busno span").text()
                val routeIDPlusEtc: String =
                    route.select("p.btmore img.btnIMG").attr("value")
                // The button value holds the route ID before the first underscore: "A_B" yields
                // "A", and a value with no underscore is kept whole.
                val routeID: String = routeIDPlusEtc.substringBefore("_")
                // Splits the first stop paragraph's inner HTML on its first child's markup, the
                // arrow span, which leaves the first and last stop names as the two pieces. With
                // no such paragraph the list is null.
                val busStops: List<String>? =
                    route.select("p.busstop")
                        .firstOrNull()?.let {
                            val dirtyFirstAndLastBusStopName: String =
                                it.html()
                            dirtyFirstAndLastBusStopName.split(
                                it.child(0).outerHtml()
                            ) // 52번 2축 < p class="busstop" > 구포역.구명 < span > <br> < i class="fa fa-long-arrow-down arrowBusstop" > < /i > < / span > 괴정하안묵병원 < /p >
                        }

                // Duplicates are dropped only after parsing, so a route repeated under another key
                // is neither rewritten nor rescraped for stops.
                if (routeID in routeIDs) continue
                routeIDs.add(routeID)

                val routeObj = Route()
                routeObj.area = Area.BUSAN
                routeObj.routeID = routeID
                routeObj.name = name
                routeObj.firstBusStopName = busStops?.get(0)
                routeObj.lastBusStopName = busStops?.get(1)
                routeObj.type = type
                resultWriter.write(routeObj)

                scrapBusStops(routeID)
            }
        }
    }

    private fun scrapBusStops(routeID: String) {
        val url =
            "http://bus.busan.go.kr/busanBIMS/Ajax/busLineList.asp?optBusNum=$routeID"

        val (xmlDocument: Document?, exception: Exception?) = HTTPRequestUtility.getInstance().requestSync<Document>(
            url,
            "GET",
            null,
            null,
            null,
            "euc-kr",
            true
        )

        // A failed stop request is recorded and skips only this route's stops, and scrap carries
        // on with the next route.
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        val busStops: Elements = xmlDocument!!.select("line")
        for (busStop in busStops) {
            val busStopID: String = busStop.attr("value1")
            if (busStopID.length != 11) continue // 정류장 ID가 11자리 아닌 것 제외
            if (busStopID in busStopIDs) continue
            val shortBusStopID: String? = busStop.attr("text4")
            val name: String = busStop.attr("text1")
            val longitude: Double? = busStop.attr("text2").toDoubleOrNull()
            val latitude: Double? = busStop.attr("text3").toDoubleOrNull()

            val busStopObj = BusStop()
            busStopObj.area = Area.BUSAN
            busStopObj.busStopID = busStopID
            // A missing attribute reads as empty text, which toIntOrNull turns into a null short
            // ID.
            busStopObj.shortBusStopID = shortBusStopID?.toIntOrNull()
                ?.let { it.padStartIfOverZero(5, '0') }
            busStopObj.name = name
            busStopObj.longitude = longitude
            busStopObj.latitude = latitude
            resultWriter.write(busStopObj)

            // Recorded only after the write, so any later copy in this or another route's list is
            // caught by the duplicate check.
            busStopIDs.add(busStopID)
        }
    }
}
