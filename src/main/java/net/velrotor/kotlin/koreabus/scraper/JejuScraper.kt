/*
 * Scrapes Jeju bus routes and their stops from the bus.jeju.go.kr web service and writes each one
 * once through the inherited resultWriter. scrap() posts every keyword from 1 to 9999 to a route
 * search endpoint, turns each element of the returned JSON array into a Route, and for each route
 * ID not seen before writes it and calls scrapBusStops. scrapBusStops fetches that route's station
 * list and writes each stop whose ID is new. The two ID lists persist across the whole run and act
 * as the deduplication state, and any request or parse failure is added to the inherited
 * exceptions list.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class JejuScraper: AbstractScraper() {

    /**
     * IDs of routes already written, so a route returned for more than one keyword is written and
     * scraped once; contains makes each check linear in the list size.
     */
    private var routeIDs: MutableList<String> = mutableListOf()
    /**
     * IDs of stops already written across all routes, so a stop shared by several routes is
     * written once.
     */
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        // Routes are searched by every route number keyword in turn
        for (i in 1..9999) {
            // requestSync blocks, so the keywords are requested one after another, up to 9999
            // sequential calls.
            val response = HTTPRequestUtility.getInstance().requestSync(
                "https://bus.jeju.go.kr/data/search/searchSimpleLineListByLineNumAndType",
                "POST",
                mapOf(
                    "keyword" to i,
                    "type" to "2"
                ),
                null,
                null,
                "utf-8",
                true
            )
            val responseString = response.value
            // A transport exception takes priority; a missing body with no exception becomes
            // ResponseStringIsNullException.
            val exception = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

            // A body that is not a JSON array makes parseString or asJsonArray throw, and that
            // exception is kept in the Response instead of propagating.
            val resultResponse: HTTPRequestUtility.Response<JsonArray> = responseString?.let {
                try {
                    HTTPRequestUtility.Response(
                        value = JsonParser.parseString(it).asJsonArray,
                        exception = null
                    )
                } catch (exception: Exception) {
                    HTTPRequestUtility.Response(
                        value = null,
                        exception = exception
                    )
                }
            } ?: HTTPRequestUtility.Response(
                value = null,
                exception = exception ?: UnknownHTTPException()
            )

            // Returning here ends scrap itself, so one failed keyword stops all later keywords.
            resultResponse.exception?.let {
                exceptions.add(it)
                return
            }
            // Each Response built above carries either a value or an exception, so the value is
            // present once no exception was found.
            val jsonArray = resultResponse.value!!

            for (element in jsonArray) {
                val `object` = element.asJsonObject
                val route = Route()
                route.area = Area.JEJU
                // runCatching turns a missing or non-numeric field into null; a numeric routeId of
                // 405 becomes the string "405".
                route.routeID = `object`.get("routeId")?.let { runCatching { it.asLong.toString() }.getOrNull() }
                route.name = `object`.get("routeNum")?.let { runCatching { it.asString }.getOrNull() }
                val routeSubName = `object`.get("routeSubNm")?.let { runCatching { it.asString }.getOrNull() }
                // The sub name is appended in brackets, e.g. routeNum "201" with routeSubNm "A"
                // gives "201[A]".
                if (routeSubName != null) { route.name += "[$routeSubName]" }
                route.type = `object`.get("busTypeStr")?.let { runCatching { it.asString }.getOrNull() }
                route.region = `object`.get("govTypeStr")?.let { runCatching { it.asString }.getOrNull() }
                route.firstBusStopName = `object`.get("orgtNm")?.let { runCatching { it.asString }.getOrNull() }
                route.lastBusStopName = `object`.get("dstNm")?.let { runCatching { it.asString }.getOrNull() }

                // Routes without a readable ID are neither written nor scraped for stops.
                route.routeID?.let { routeID ->
                    if (!routeIDs.contains(routeID)) {
                        routeIDs.add(routeID)

                        resultWriter.write(route)
                        // Stops are fetched straight after their route is written, so route and
                        // stop records interleave in the output.
                        scrapBusStops(route)
                    }
                }
            }
        }
    }

    private fun scrapBusStops(route: Route) {
        val routeID = route.routeID ?: return
        val response = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.jeju.go.kr/data/search/getLineInfoByLineId",
            "POST",
            mapOf(
                "lineId" to routeID
            ),
            null,
            null,
            "utf-8",
            true
        )
        val responseString = response.value
        val exception = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        val resultResponse: HTTPRequestUtility.Response<JsonObject> = responseString?.let {
            try {
                // A body that does not parse to a JSON object is recorded as a JSONException.
                val parsedObject = it.toJsonObjectOrNull()
                if (parsedObject != null) {
                    HTTPRequestUtility.Response(
                        value = parsedObject,
                        exception = null
                    )
                } else {
                    HTTPRequestUtility.Response(
                        value = null,
                        exception = JSONException()
                    )
                }
            } catch (exception: Exception) {
                HTTPRequestUtility.Response(
                    value = null,
                    exception = exception
                )
            }
        } ?: HTTPRequestUtility.Response(
            value = null,
            exception = exception ?: UnknownHTTPException()
        )

        resultResponse.exception?.let {
            exceptions.add(it)
            // This only leaves scrapBusStops, so scrap goes on with the next route.
            return
        }
        val jsonObject = resultResponse.value!!

        // A missing or non-array stationInfoList yields no stops and records no exception.
        jsonObject.get("stationInfoList")?.let { runCatching { it.asJsonArray }.getOrNull() }?.let { jsonArray ->
            for (element in jsonArray) {
                val `object` = element.asJsonObject

                val busStop = BusStop()
                busStop.area = Area.JEJU
                busStop.busStopID = `object`.get("stationId")?.let { runCatching { it.asLong.toString() }.getOrNull() }
                // Both the full and short stop IDs come from the same stationId field.
                busStop.shortBusStopID = `object`.get("stationId")?.let { runCatching { it.asLong.toString() }.getOrNull() }
                busStop.name = `object`.get("stationNm")?.let { runCatching { it.asString }.getOrNull() }
                // localX is taken as longitude and localY as latitude.
                busStop.longitude = `object`.get("localX")?.let { runCatching { it.asDouble }.getOrNull() }
                busStop.latitude = `object`.get("localY")?.let { runCatching { it.asDouble }.getOrNull() }

                // Stops without a readable ID are skipped.
                busStop.busStopID?.let { busStopID ->
                    if (!busStopIDs.contains(busStopID)) {
                        busStopIDs.add(busStopID)

                        resultWriter.write(busStop)
                    }
                }
            }
        }
    }
}
