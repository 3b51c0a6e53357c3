/*
 * Downloads Gyeongju's route list and bus stop list as JSON, turns each entry into a Route or
 * BusStop tagged with the Gyeongju area, and passes each one to resultWriter. The scrap method
 * runs the route pass before the stop pass, and the two passes share only the inherited exceptions
 * list and resultWriter. When a request fails or its body is not a JSON object, that pass records
 * one exception and returns. A field that is absent or has the wrong JSON type becomes null, and
 * the rest of the record is still written.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GyeongjuScraper : AbstractScraper() {

    /**
     * Runs the route pass first and the bus stop pass second; a route pass that returns early
     * still lets the stop pass run.
     */
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        val urlString = "https://its.gyeongju.go.kr/busLineListInfoAjax.do"

        val response = HTTPRequestUtility.getInstance()
            .requestSync(urlString, "GET", null, null, null, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        // A request that reports no error yet has no body is still recorded, as
        // ResponseStringIsNullException.
        if (exception == null && responseString == null)
            exception = ResponseStringIsNullException()

        // Parse the response body as a JSON object, remembering why it failed otherwise
        var responseJSONObject: JsonObject? = null
        if (responseString != null) {
            try {
                responseJSONObject = responseString.toJsonObjectOrNull()
                // toJsonObjectOrNull reports a body that is not a JSON object by returning null,
                // which is recorded here as JSONException; a thrown error instead replaces any
                // earlier cause.
                if (responseJSONObject == null)
                    exception = JSONException()
            } catch (e: Exception) {
                exception = e
            }
        }

        if (responseJSONObject == null) {
            // UnknownHTTPException is used only when no cause was recorded; each failed pass adds
            // exactly one entry.
            exceptions.add(exception ?: UnknownHTTPException())
            return
        }

        // If searchList is missing or is not an array, nothing is written and no exception is
        // recorded.
        responseJSONObject
            .get("searchList")
            ?.let { try { it.asJsonArray } catch (e: Exception) { null } }
            ?.let { jsonArray ->
                jsonArray.map { it.asJsonObject }
                    .forEach { jsonObject ->
                        val route = Route()
                        route.area = Area.GYEONGJU
                        // The ID is read as a number and then turned into text, so 5 becomes "5";
                        // a value that cannot be read as a number gives null.
                        route.routeID = jsonObject.get("ROUTE_ID")?.let { try { it.asLong } catch (e: Exception) { null } }?.toString()
                        route.name = jsonObject.get("ROUTE_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        route.firstBusStopName = jsonObject.get("START_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        route.lastBusStopName = jsonObject.get("END_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        route.type = jsonObject.get("ROUTE_TYPE_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        val runType = jsonObject.get("RUN_TYPE_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        // For example, a type of "Express" with a run type of "Night" becomes
                        // "Express, Night"; a run type that isNotEmpty rejects leaves the type as
                        // read.
                        if (String.isNotEmpty(runType))
                            route.type = route.type + ", " + runType
                        route.meta = JsonObject()
                        // The three fields are copied as raw JSON elements; for a missing key, get
                        // returns null and Gson stores it as JsonNull.
                        listOf("FIRST_RUN_HHMI", "LAST_RUN_HHMI", "MAX_HEAD").forEach {
                            route.meta?.add(it, jsonObject.get(it))
                        }
                        resultWriter.write(route)
                    }
            }
    }

    private fun scrapBusStops() {
        val urlString = "https://its.gyeongju.go.kr/bstopSearchAjax.do"

        val response = HTTPRequestUtility.getInstance()
            .requestSync(urlString, "GET", null, null, null, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        if (exception == null && responseString == null)
            exception = ResponseStringIsNullException()

        // Parse the response body as a JSON object, remembering why it failed otherwise
        var responseJSONObject: JsonObject? = null
        if (responseString != null) {
            try {
                responseJSONObject = responseString.toJsonObjectOrNull()
                if (responseJSONObject == null)
                    exception = JSONException()
            } catch (e: Exception) {
                exception = e
            }
        }

        if (responseJSONObject == null) {
            exceptions.add(exception ?: UnknownHTTPException())
            return
        }

        responseJSONObject
            .get("searchList")
            ?.let { try { it.asJsonArray } catch (e: Exception) { null } }
            ?.let { jsonArray ->
                jsonArray.map { it.asJsonObject }
                    .forEach { jsonObject ->
                        val busStop = BusStop()
                        busStop.area = Area.GYEONGJU
                        // The stop ID is read as a number and turned into text, while the short ID
                        // is kept exactly as the string given.
                        busStop.busStopID = jsonObject.get("BSTOP_ID")?.let { try { it.asLong } catch (e: Exception) { null } }?.toString()
                        busStop.shortBusStopID = jsonObject.get("SBSTOP_ID")?.let { try { it.asString } catch (e: Exception) { null } }
                        busStop.name = jsonObject.get("BSTOP_NAME")?.let { try { it.asString } catch (e: Exception) { null } }
                        // GPSX_POS is stored as the longitude and GPSY_POS as the latitude; a
                        // value that cannot be read as a double gives null.
                        busStop.longitude = jsonObject.get("GPSX_POS")?.let { try { it.asDouble } catch (e: Exception) { null } }
                        busStop.latitude = jsonObject.get("GPSY_POS")?.let { try { it.asDouble } catch (e: Exception) { null } }
                        resultWriter.write(busStop)
                    }
            }
    }

}
