/*
 * Scrapes routes and bus stops for Area.HAMPYEONG from two JSON endpoints and passes each result
 * to resultWriter. scrap() fetches the route list with a GET, converts each entry with
 * HampyeongDataProvider.routeFrom, writes the route, and then calls scrapBusStops for it.
 * scrapBusStops POSTs the route's ID as LINE_ID and builds a BusStop from each station entry. A
 * failed request or unparsable body adds one exception to exceptions and ends that call, so a
 * failing station request skips only that route's stops. busStopIDs is shared by every
 * scrapBusStops call on the instance, so a stop served by several routes is written only once.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.HampyeongDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class HampyeongScraper: AbstractScraper() {

    /**
     * IDs of stops already written by this instance; it is never cleared, so they also stay
     * deduplicated across repeated scrap() calls.
     */
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        val requestUrl = "http://bis.hampyeong.go.kr/busmap/lineSearchList"
        val response = HTTPRequestUtility.instance.requestSync(requestUrl, "GET", null, null, null, "utf-8", true)
        val responseString = response.value
        // A transport exception takes precedence; a missing body without one becomes
        // ResponseStringIsNullException.
        val exception = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null
        val jsonResponse = when {
            responseString != null -> {
                try {
                    when (val json = responseString.toJsonObjectOrNull()) {
                        // toJsonObjectOrNull returning null means the body is not a JSON object,
                        // which is reported as JSONException.
                        null -> HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                        else -> HTTPRequestUtility.Response<JsonObject>(json)
                    }
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
            else -> HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        }
        // On any failure nothing is written, not even partial routes.
        if (jsonResponse.exception != null) { exceptions.add(jsonResponse.exception!!); return }
        val json = jsonResponse.value!!
        // A missing or non-array "list" yields null, so no routes are written and no exception is
        // recorded.
        val routes = json.get("list")?.let { try { it.asJsonArray } catch (e: Exception) { null } }
        routes?.forEach {
            val routeResponse = it.asJsonObject
            val route = HampyeongDataProvider.routeFrom(routeResponse)
            resultWriter.write(route)
            scrapBusStops(route)
        }
    }

    private fun scrapBusStops(route: Route) {
        // A route without routeID gets no station request and produces no exception.
        val driveRouteIDString = route.routeID ?: return
        val parameters = mapOf("LINE_ID" to driveRouteIDString)
        val requestMethodToUse = if (parameters == null) "GET" else "POST"
        val requestUrl = "http://bis.hampyeong.go.kr/busmap/lineStationList"
        val response = HTTPRequestUtility.instance.requestSync(requestUrl, requestMethodToUse, parameters, null, null, "utf-8", true)
        val responseString = response.value
        val exception = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null
        val jsonResponse = when {
            responseString != null -> {
                try {
                    when (val json = responseString.toJsonObjectOrNull()) {
                        null -> HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                        else -> HTTPRequestUtility.Response<JsonObject>(json)
                    }
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
            else -> HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        }
        // A failure here aborts only this route's stops, and scrap() continues with the next
        // route.
        if (jsonResponse.exception != null) { exceptions.add(jsonResponse.exception!!); return }
        val json = jsonResponse.value!!
        val busStops = json.get("list")?.let { try { it.asJsonArray } catch (e: Exception) { null } }

        busStops?.forEach {
            val busStopResponse = it.asJsonObject

            val busStop = BusStop()
            busStop.area = Area.HAMPYEONG
            // The ID is read as a number and turned back into text, so numeric 1234 and the string
            // "1234" both give "1234"; a non-numeric value gives null.
            busStop.busStopID = busStopResponse.get("BUSSTOP_ID")?.let { element -> try { element.asLong } catch (e: Exception) { null } }?.toString()

            // shortBusStopID is set only when ARS_ID is present and not JSON null, and otherwise
            // keeps whatever the new BusStop holds.
            if (busStopResponse.get("ARS_ID")?.isJsonNull == false) {
                busStopResponse.get("ARS_ID").asString?.let { busStop.shortBusStopID = it } ?: let { busStop.shortBusStopID = busStopResponse.get("ARS_ID").asLong.toString() }
            }

            busStop.name = busStopResponse.get("BUSSTOP_NAME")?.let { element -> try { element.asString } catch (e: Exception) { null } }
            // Coordinates that are missing or not numeric become null rather than failing the
            // stop.
            busStop.longitude = busStopResponse.get("LONGITUDE")?.let { element -> try { element.asDouble } catch (e: Exception) { null } }
            busStop.latitude = busStopResponse.get("LATITUDE")?.let { element -> try { element.asDouble } catch (e: Exception) { null } }

            // Write each bus stop only once across all routes
            if (busStop.busStopID != null && !busStopIDs.contains(busStop.busStopID!!)) {
                busStopIDs.add(busStop.busStopID!!)
                resultWriter.write(busStop)
            }
        }
    }

}
