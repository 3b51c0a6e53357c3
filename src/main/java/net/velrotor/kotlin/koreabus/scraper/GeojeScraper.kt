/*
 * Scrapes the bus route list and per-route stop lists from the Geoje bus information site.
 * scrapRoutes fetches one HTML page, turns each list item's first anchor into a Route, and
 * collects these Routes. It then writes each Route and immediately calls scrapBusStops for it.
 * scrapBusStops parses that route's page into BusStops and writes only stops whose ID is not yet
 * in busStopIDs, so a stop shared by several routes is written once. Any fetch or parse failure is
 * added to exceptions and ends only that step.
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
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class GeojeScraper: AbstractScraper() {

    /**
     * Stop IDs already written, shared by every scrapBusStops call on this instance; membership is
     * checked by a linear list search.
     */
    private val busStopIDs = mutableListOf<String>()

    /**
     * Only the route pass is started here, because stop scraping is driven per route from inside
     * scrapRoutes.
     */
    override fun scrap() {
        scrapRoutes()
    }

    private fun scrapRoutes() {
        // Requests the line list with searchLineName left empty, decoded as utf-8.
        val httpResponse = HTTPRequestUtility.getInstance().requestSync(
            "https://bis.geoje.go.kr/map/realTimeBusInfo.do?action=searchLineList&searchLineName=",
            "GET",
            null, null, null, "utf-8", true
        )
        val responseString = httpResponse.value
        var exception = httpResponse.exception
        // A response with neither body nor exception is still treated as a failure, so later code
        // can rely on exactly one of value or exception.
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as an HTML document
        val nullableConvertedResponse: HTTPRequestUtility.Response<Document> =
            if (responseString != null) {
                try {
                    val document: Document? = Jsoup.parse(responseString)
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
        // On failure, nothing is written for this run and no stop pages are requested.
        nullableConvertedResponse.exception?.let {
            exceptions.add(it)
            return
        }
        // The non-null assertion holds because, in the branch above, the only Response built
        // without an exception is the one that carries the parsed document.
        val convertedResponse = nullableConvertedResponse.value!!
        // Every li element is a candidate route; an li without an anchor becomes null and is
        // dropped.
        val busList = convertedResponse
            .select("li")
        val routes: MutableList<Route> = mutableListOf()
        for (bus in busList) {
            val url = bus.select("a")
                .firstOrNull()

            val route =
                if (url != null) {
                    val onClick = url.attr("onclick")

                    // The route ID is the first result of substringsInBracket between "setRoute('"
                    // and "'", or null when there is none.
                    val busID =
                        if (onClick != null) {
                            onClick
                                .substringsInBracket("setRoute('", "'")
                                .firstOrNull()
                        } else {
                            null
                        }
                    val text = url.text()

                    // For anchor text "10(A-B)", busName is "10" and description is "A-B"; for
                    // "10" with no parenthesis, busName stays "10" and the empty defaults make
                    // description "".
                    val busName = text
                        .substringBefore("(")
                    val description = text
                        .substringAfter("(", "")
                        .substringBeforeLast(")", "")

                    // Entries whose name equals this marker text produce no Route.
                    if (busName != "운행종료") {
                        Route()
                            .apply {
                                area = Area.GEOJE
                                routeID = busID
                                name = busName
                                addMeta("subtitleComponents", description)
                            }
                    } else {
                        null
                    }
                } else {
                    null
                }

            route?.let {
                routes.add(it)
            }
        }

        // All routes are parsed before any is written; a route with a null routeID is still
        // written but gets no stop lookup.
        for (route in routes) {
            resultWriter.write(route)
            route.routeID?.let {
                scrapBusStops(it)
            }
        }
    }

    private fun scrapBusStops(routeID: String) {
        val httpResponse = HTTPRequestUtility.getInstance().requestSync(
            "https://bis.geoje.go.kr/map/realTimeBusInfo.do?action=routeSearchResult" +
                "&searchLineId=$routeID" +
                "&searchLineName=" +
                "&searchType=" +
                "&tableHLen=500" +
                "&routeSearchForm=",
            "GET",
            null, null, null, "utf-8", true
        )
        val responseString = httpResponse.value
        var exception = httpResponse.exception
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as an HTML document
        val nullableConvertedResponse: HTTPRequestUtility.Response<Document> =
            if (responseString != null) {
                try {
                    val document: Document? = Jsoup.parse(responseString)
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
        // A failure here only skips this route's stops; the loop in scrapRoutes carries on with
        // the next route.
        nullableConvertedResponse.exception?.let {
            exceptions.add(it)
            return
        }
        val convertedResponse = nullableConvertedResponse.value!!
        val els = convertedResponse
            .select("li")
        val busStops: MutableList<BusStop> = mutableListOf()
        for (el in els) {
            val url = el.select("a")
                .firstOrNull()

            val busStop =
                if (url != null) {
                    val onClick = url.attr("onclick")

                    // The quoted arguments of setStationPos are split on "','" and read by
                    // position as name, ID, longitude, latitude, so for 'S','7','128.6','34.8' the
                    // longitude is "128.6"; with no such call, busInfo and all four values are
                    // null.
                    val busInfo = onClick
                        .substringsInBracket("setStationPos('", "');")
                        .firstOrNull()
                        ?.split("','")
                    val busName = busInfo
                        ?.get(0)
                    val busID = busInfo
                        ?.get(1)
                    val busLongitude = busInfo
                        ?.get(2)
                    val busLatitude = busInfo
                        ?.get(3)
                    val text = url.text()

                    // The last bracketed part of the anchor text, trimmed, is the short ID, so
                    // "Stop [ 123 ]" gives "123".
                    val shortenedID = text
                        .substringsInBracket("[", "]")
                        .lastOrNull()
                        ?.trim()
                    BusStop()
                        .apply {
                            area = Area.GEOJE
                            this.busStopID = busID
                            shortBusStopID = shortenedID
                            name = busName
                            longitude = busLongitude
                                ?.toDoubleOrNullAdvanced()
                            latitude = busLatitude
                                ?.toDoubleOrNullAdvanced()
                        }
                } else {
                    null
                }
            busStop?.let {
                busStops += it
            }
        }
        // A stop whose busStopID is null is never written; otherwise the first occurrence across
        // all routes wins.
        for (busStop in busStops) {
            busStop.busStopID?.let {
                if (it !in busStopIDs) {
                    busStopIDs += it
                    resultWriter.write(busStop)
                }
            }
        }
    }
}
