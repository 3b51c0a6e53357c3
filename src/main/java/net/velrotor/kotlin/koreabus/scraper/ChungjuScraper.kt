/*
 * Fetches Chungju's bus route and bus stop lists as JSON and writes each usable entry to
 * resultWriter as a Route or BusStop. scrap runs the route step first and then the stop step. Each
 * step goes through requestJsonObject, which returns either a parsed object or an exception, never
 * failing silently. A failed request is added to exceptions and ends only that step, so the stop
 * step still runs after a route failure.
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
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class ChungjuScraper : AbstractScraper() {
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        val response: HTTPRequestUtility.Response<JsonObject> = requestJsonObject("https://its.chungju.go.kr/bis/bus/getRouteList")

        val exception: Exception? = response.exception
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        // The body is expected to be shaped as {"data": {"resultList": [...]}}, with each list
        // element read as an object.
        val data: JsonArray = response.value!!.getAsJsonObject("data").getAsJsonArray("resultList")!!

        for (obj: JsonElement in data) {
            val entry: JsonObject = obj.asJsonObject

            // An entry without a readable routeId is skipped rather than written with a null ID.
            val id: String = entry["routeId"]?.asStringOrNull ?: continue

            val route: Route = Route().apply {
                area = Area.CHUNGJU
                routeID = id
                name = entry["routeName"]?.asStringOrNull
                firstBusStopName = entry["stStopName"]?.asStringOrNull
                lastBusStopName = entry["edStopName"]?.asStringOrNull

                // Only a non-empty explanation becomes subtitleComponents metadata; null or ""
                // adds nothing.
                entry["routeExplain1"]?.asStringOrNull?.apply {
                    if (isNotEmpty()) addMeta("subtitleComponents", this)
                }
            }

            resultWriter.write(route)
        }
    }

    private fun scrapBusStops() {
        val response: HTTPRequestUtility.Response<JsonObject> = requestJsonObject("https://its.chungju.go.kr/bis/bus/getBusStopList")

        val exception: Exception? = response.exception
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        val data: JsonArray = response.value!!.getAsJsonObject("data").getAsJsonArray("resultList")!!

        for (obj: JsonElement in data) {
            val entry: JsonObject = obj.asJsonObject

            // Entries lacking a readable stopId are skipped, as with routes.
            val id: String = entry["stopId"]?.asStringOrNull ?: continue

            val busStop: BusStop = BusStop().apply {
                area = Area.CHUNGJU
                busStopID = id
                shortBusStopID = entry["serviceId"]?.asStringOrNull
                name = entry["stopName"]?.asStringOrNull
                // Coordinates arrive as strings, so "36.97" becomes 36.97, while a non-numeric or
                // missing value leaves the field null instead of failing.
                latitude = entry["lat"]?.asStringOrNull?.toDoubleOrNull()
                longitude = entry["lng"]?.asStringOrNull?.toDoubleOrNull()
            }

            resultWriter.write(busStop)
        }
    }

    // Fetches the URL and parses the body as a JSON object, wrapping any failure in the response.
    private fun requestJsonObject(url: String): HTTPRequestUtility.Response<JsonObject> {
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val value: String? = response.value
        var exception: Exception? = response.exception
        // A response with neither a body nor an exception is still reported as a failure.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }

        if (value != null) {
            try {
                val jsonObject: JsonObject? = value.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject, null)
                }
                // The text parsed without throwing but gave no JSON object, so the final return
                // reports this exception.
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(null, e)
            }
        }

        // The fallback keeps the exception non-null whenever the value is null, which the callers'
        // null check relies on.
        return HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
    }

    // The element's string value, or null when it cannot be read as a string.
    private val JsonElement.asStringOrNull: String?
        get() = try {
            // Gson's asString throws for elements such as JSON null or objects, and catching it
            // turns one bad field into null instead of aborting the whole list.
            asString
        } catch (e: Exception) {
            null
        }
}
