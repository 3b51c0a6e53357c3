/*
 * Scrapes Gimhae bus routes and their stops from the city bus site. scrap downloads the euc-kr
 * route table, builds a Route from each data row, writes it, and then calls scrapBusStops for that
 * Route before moving on to the next row. scrapBusStops reads stop records from the route's data
 * response and writes each stop whose ID is not yet in busStopIDs. Fetch or parse failures are
 * added to exceptions and end that step.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.substringsInBracket

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class GimhaeScraper: AbstractScraper() {

    /**
     * IDs of stops already written, kept across all routes of one run so a stop served by several
     * routes is written once.
     */
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        // The page is requested and decoded as euc-kr.
        val response: String?
        val httpResponse = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.gimhae.go.kr/ver4/map/inc/inc_result_line.php?md=all&txtKeyword=",
            "GET",
            null, null, null, "euc-kr", true
        )
        response = httpResponse.value
        var exception = httpResponse.exception
        if (exception == null && response == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as an HTML document
        val nullableConvertedResponse: HTTPRequestUtility.Response<Document> =
            if (response != null) {
                try {
                    val document: Document? = Jsoup.parse(response)
                    if (document != null) {
                        HTTPRequestUtility.Response(value = document)
                    } else {
                        HTTPRequestUtility.Response(exception = HTMLException())
                    }
                } catch (e: Exception) {
                    HTTPRequestUtility.Response(exception = e)
                }
            } else {
                HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
            }
        // If the route table cannot be fetched or parsed, the whole run stops here with nothing
        // written.
        nullableConvertedResponse.exception?.let {
            exceptions.add(it)
            return
        }
        val convertedResponse = nullableConvertedResponse.value!!
        // Rows of the route table inside #nw_table1.
        val trs = convertedResponse
            .select("#nw_table1 > table > tbody tr")
        for ((i, tr) in trs.withIndex()) {
            // Index 0 is skipped, so the first row of the table is never treated as a route.
            if (i > 0) {
                val tds = tr.select("td")
                val route = Route()
                    .apply {
                        area = Area.GIMHAE
                        // The route ID is the first result of substringsInBracket between
                        // "fnLineSelect('" and "')" on the first cell's anchor onclick.
                        routeID = tds[0]
                            .select("a")
                            .attr("onclick")
                            .substringsInBracket("fnLineSelect('", "')")
                            .first()
                        name = tds[0]
                            .select("span")
                            .first()
                            .text()
                        // The second and third cells are joined with ", ", so texts "X" and "Y"
                        // give type "X, Y".
                        type = "${tds[1].text()}, ${tds[2].text()}"
                    }
                // Each route is written before its stops are fetched, so stops are interleaved
                // after their route in the output.
                resultWriter.write(route)
                scrapBusStops(route)
            }
        }
    }

    private fun scrapBusStops(route: Route) {
        val response: String?
        val routeID = route
            .routeID!!
        val httpResponse = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.gimhae.go.kr/ver4/map/ajax_get_data.php?mode=LINE&keyword=" +
                    "$routeID&menu=4&smenu=1",
            "GET",
            null, null, null, "euc-kr", true
        )
        response = httpResponse.value
        var exception = httpResponse.exception
        if (exception == null && response == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as an HTML document
        val nullableConvertedResponse: HTTPRequestUtility.Response<Document> =
            if (response != null) {
                try {
                    val document: Document? = Jsoup.parse(response)
                    if (document != null) {
                        HTTPRequestUtility.Response(value = document)
                    } else {
                        HTTPRequestUtility.Response(exception = HTMLException())
                    }
                } catch (e: Exception) {
                    HTTPRequestUtility.Response(exception = e)
                }
            } else {
                HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
            }
        // A failure here skips only this route's stops; scrap continues with the next row.
        nullableConvertedResponse.exception?.let {
            exceptions.add(it)
            return
        }
        val convertedResponse = nullableConvertedResponse.value!!
        // Each data1 element is one stop whose fields are read from attributes: d1 ID, d2 name, d3
        // longitude, d4 latitude, d5 short ID.
        val stationInfos = convertedResponse
            .select("data1")
        for (el in stationInfos) {
            val busStop = BusStop()
                .apply {
                    area = Area.GIMHAE
                    busStopID = el
                        .attr("d1")
                    shortBusStopID = el
                        .attr("d5")
                    name = el
                        .attr("d2")
                    // An absent attribute reads as an empty string, so it yields null here, as
                    // does any non-numeric text.
                    longitude = el
                        .attr("d3")
                        .toDoubleOrNull()
                    latitude = el
                        .attr("d4")
                        .toDoubleOrNull()
                }
            // Only the first time an ID appears across all routes is the stop written.
            busStop.busStopID?.let {
                if (it !in busStopIDs) {
                    busStopIDs += it
                    resultWriter.write(busStop)
                }
            }
        }
    }
}
