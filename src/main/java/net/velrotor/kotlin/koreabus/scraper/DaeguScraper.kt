/*
 * Collects Daegu bus routes and their stops by querying the route search endpoint with each digit
 * from 0 to 9 as search text, turning each JSON result into a Route and writing each new route and
 * its stops to resultWriter. Request, parse and stop-loading failures are added to exceptions
 * instead of being thrown, so one bad query does not stop the others. routeIDs and busStopIDs last
 * across all searches, so results returned by more than one digit are written only once.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.dataprovider.DaeguDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class DaeguScraper : AbstractScraper() {

    /**
     * IDs already written; a route found by several digit searches is written and its stops loaded
     * only the first time.
     */
    private val routeIDs = mutableListOf<String>()
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        for(i in 0 until 10) {
            val url = "https://businfo.daegu.go.kr:8095/dbms_web_api/route/search?searchText=$i"
            val header = mapOf(Pair("Accept", "application/json"), Pair("Accept-Language", "ko"))
            val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, header, "utf-8", true)
            val responseString = response.value
            var exception: Exception? = response.exception
            // A response with neither a value nor an exception is still recorded as a failure.
            if(exception == null && responseString == null) {
                exception = ResponseStringIsNullException()
            }
            var responseObject: JsonObject? = null
            if(responseString != null) {
                try {
                    responseObject = responseString.toJsonObjectOrNull()
                    if(responseObject == null) {
                        exception = JSONException()
                    }
                } catch(e: Exception) {
                    exception = e
                }
            }
            // If no exception was set along the way, UnknownHTTPException is recorded instead, and
            // the loop moves on to the next digit.
            if(responseObject == null) {
                exceptions.add(exception ?: UnknownHTTPException())
                continue
            }
            // A missing or non-array "body" skips this digit without adding an exception.
            val resultList = (try { responseObject["body"]?.asJsonArray } catch(e: Exception) { null })?.iterator() ?: continue
            for(element in resultList) {
                val resultObject = element.asJsonObject

                val route = Route().apply {
                    area = Area.DAEGU
                    routeID = stringOf(resultObject["routeId"])
                    name = stringOf(resultObject["routeNo"])
                    direction = stringOf(resultObject["routeNote"])

                    val code = stringOf(resultObject["routeTCd"])
                    type = StaticValue.daeguRouteTypeMap[code]
                    // An unmapped code leaves type null, but the route is still written and the
                    // exception only reports it. A missing code is not reported.
                    if(code != null && type == null) {
                        exceptions.add(UnknownRouteTypeException(code, this))
                    }
                }

                // Routes without an ID are dropped, since the ID is the key for spotting
                // duplicates.
                if(route.routeID == null || routeIDs.contains(route.routeID)) {
                    continue
                }
                routeIDs.add(route.routeID!!)
                resultWriter.write(route)

                // Stops are loaded only for routes seen for the first time, after the route itself
                // is written.
                scrapBusStops(route)
            }
        }
    }

    // Reads the element as a string, or null when it is missing or not a string value.
    private fun stringOf(element: JsonElement?): String? {
        if(element == null) {
            return null
        }
        return try {
            element.asString
        } catch(e: Exception) {
            null
        }
    }

    /**
     * On a load failure, the exception is recorded and no stops are written for this route.
     */
    private fun scrapBusStops(route: Route) {
        val result = DaeguDataProvider().loadBusStopsOf(route)

        val exception = result.exception
        if(exception != null) {
            exceptions.add(exception)
            return
        }

        // A null exception is taken to mean the value is present.
        for (busStop in result.value!!) {
            // busStopIDs is shared by all routes, so a stop served by many routes is written once.
            if(busStop.busStopID == null || busStopIDs.contains(busStop.busStopID)) {
                continue
            }
            busStopIDs.add(busStop.busStopID!!)
            resultWriter.write(busStop)
        }
    }
}
