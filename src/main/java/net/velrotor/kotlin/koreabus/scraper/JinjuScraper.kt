/*
 * Downloads the Jinju route list, writes each route whose ID reads as a number, and right after
 * each one fetches and writes that route's stops. scrap drives the outer loop and calls
 * scrapBusStops once per written route. The busStopIDs list is shared across those calls, so a
 * stop served by several routes is written only once. A failed request is added to exceptions and
 * skips just that list. Fields are read through local extensions that return null instead of
 * throwing.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class JinjuScraper: AbstractScraper() {
    /**
     * Holds the stop IDs already written; nothing here clears it between scrap calls.
     */
    private val busStopIDs: MutableList<String> = mutableListOf()

    override fun scrap() {
        val result: HTTPRequestUtility.Response<JsonObject> =
            requestGETAsJsonObject("https://bis.jinju.go.kr/MainBusGroupRouteListAjax.do?busNo=&busType=1")
        val exception: Exception? = result.exception
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        // Safe to unwrap: requestGETAsJsonObject only returns a null exception together with a
        // parsed object.
        val data: JsonObject = result.value!!
        // A missing or non-array "rows" ends the scrape quietly, with nothing added to exceptions.
        val rows: JsonArray = data["rows"]?.toJsonArrayOrNull() ?: return
        for (element: JsonElement in rows) {
            val row: JsonObject = element.asJsonObject
            val route: Route = Route()
            route.area = Area.JINJU
            // Parsing as Long and printing back normalizes the ID, so "0123" becomes "123"; a
            // non-numeric value gives null.
            route.routeID = row["brt_id"]?.toLongOrNull()?.toString()
            route.name = row["brt_no"]?.toStringOrNull()
            route.firstBusStopName = row["stop_st_name"]?.toStringOrNull()
            route.waypointName = row["brt_remark"]?.toStringOrNull()
            route.lastBusStopName = row["stop_ed_name"]?.toStringOrNull()

            // Routes without a usable ID are neither written nor queried for stops.
            if (route.routeID == null) {
                continue
            }

            resultWriter.write(route)
            scrapBusStops(route.routeID!!)
        }
    }

    private fun scrapBusStops(routeID: String) {
        val result: HTTPRequestUtility.Response<JsonObject> =
            requestGETAsJsonObject("https://bis.jinju.go.kr/MainBusRouteListAjax.do?brt_id=$routeID")
        val exception: Exception? = result.exception
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        val data: JsonObject = result.value!!
        val rows: JsonArray = data["rows"]?.toJsonArrayOrNull() ?: return
        for (element: JsonElement in rows) {
            val row: JsonObject = element.asJsonObject
            val busStop: BusStop = BusStop()
            busStop.area = Area.JINJU
            busStop.busStopID = row["bnode_id"]?.toStringOrNull()
            busStop.shortBusStopID = row["stop_service_id"]?.toStringOrNull()
            busStop.name = row["stop_name"]?.toStringOrNull()
            // stop_x is taken as longitude and stop_y as latitude.
            busStop.longitude = row["stop_x"]?.toStringOrNull()?.toDoubleOrNullAdvanced()
            busStop.latitude = row["stop_y"]?.toStringOrNull()?.toDoubleOrNullAdvanced()
            busStop.direction = row["stop_remark"]?.toStringOrNull()

            // Skips stops with no ID or one seen on an earlier route; contains scans the whole
            // list each time.
            if (busStop.busStopID == null || busStopIDs.contains(busStop.busStopID)) {
                continue
            }

            busStopIDs.add(busStop.busStopID!!)
            resultWriter.write(busStop)
        }
    }

    // Sends a GET request and parses the body as a JSON object, reporting failures through the response's exception
    private fun requestGETAsJsonObject(url: String): HTTPRequestUtility.Response<JsonObject> {
        val response: HTTPRequestUtility.Response<String> =
            HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val value: String? = response.value
        var exception: Exception? = response.exception
        // A response with neither a body nor an error is turned into
        // ResponseStringIsNullException.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        if (value != null) {
            try {
                val jsonObject: JsonObject? = value.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject, null)
                }
                // The body parsed but was not a JSON object, so control falls through to the final
                // return with this exception.
                exception = JSONException()
            } catch (e: Exception) {
                // Exceptions thrown while parsing are returned at once rather than recorded in the
                // local variable.
                return HTTPRequestUtility.Response(null, e)
            }
        }
        return HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
    }

    private fun JsonElement.toJsonArrayOrNull(): JsonArray? =
        try {
            // Non-array elements make asJsonArray throw, so the caller sees null.
            asJsonArray
        } catch (e: Exception) {
            null
        }

    private fun JsonElement.toLongOrNull(): Long? =
        try {
            asLong
        } catch (e: Exception) {
            null
        }

    private fun JsonElement.toStringOrNull(): String? =
        try {
            // JSON null, objects and arrays make asString throw, so such fields come out as null.
            asString
        } catch (e: Exception) {
            null
        }
}
