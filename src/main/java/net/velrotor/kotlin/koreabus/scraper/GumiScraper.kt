/*
 * Fetches the Gumi route list and bus stop list as JSON over HTTP. It turns each row into a Route
 * or BusStop tagged with Area.GUMI and passes it to resultWriter. scrap runs the route pass before
 * the stop pass. A failed request or unparsable body in one pass adds an exception to the shared
 * exceptions list and ends only that pass. requestJson merges transport errors, null bodies and
 * bodies that are not JSON objects into one Response, which carries either the parsed object or an
 * exception.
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

class GumiScraper : AbstractScraper() {

    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        val (jsonObject, exception) = requestJson("https://bis.gumi.go.kr/realtime/selectRealtimeRouteList")
        if (exception != null) {
            exceptions += exception
            return
        }
        // The !! relies on requestJson returning an object whenever it returns no exception. A
        // missing or non-array "rows" is recorded as a JSONException instead of being thrown.
        val rows = jsonObject!!["rows"] as? JsonArray
        if (rows == null) {
            exceptions += JSONException()
            return
        }
        rows.map { element ->
            val row = element.asJsonObject
            Route().also { route ->
                route.area = Area.GUMI
                // Every field goes through convertOrNull, so an absent or mistyped field leaves
                // that property null instead of dropping the row.
                route.routeID = row["routeId"].convertOrNull()
                route.name = row["brtId"].convertOrNull()
                route.firstBusStopName = row["startStop"].convertOrNull()
                route.lastBusStopName = row["lastStop"].convertOrNull()
            }.let(resultWriter::write)
        }
    }

    private fun scrapBusStops() {
        val (jsonObject, exception) = requestJson("https://bis.gumi.go.kr/realtime/selectRealtimeBusstopList")
        if (exception != null) {
            exceptions += exception
            return
        }
        for (element in jsonObject!!.getAsJsonArray("rows")) {
            val row = element.asJsonObject
            BusStop().also { busStop ->
                busStop.area = Area.GUMI
                busStop.busStopID = row["stopServiceid"].convertOrNull()
                // Both ID properties are filled from the same stopServiceid value.
                busStop.shortBusStopID = row["stopServiceid"].convertOrNull()
                busStop.name = row["stopKname"].convertOrNull()
                // stopX feeds longitude and stopY feeds latitude. The target type is inferred from
                // each property's declared type.
                busStop.longitude = row["stopX"].convertOrNull()
                busStop.latitude = row["stopY"].convertOrNull()
            }.let(resultWriter::write)
        }
    }

    private fun requestJson(url: String): HTTPRequestUtility.Response<JsonObject> {
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val responseText = response.value
        var exception: Exception? = response.exception
        // A null body with no transport error becomes a ResponseStringIsNullException.
        if (exception == null && responseText == null) {
            exception = ResponseStringIsNullException()
        }
        if (responseText != null) {
            try {
                val jsonObject = responseText.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject)
                }
                // Parsing can fail in two ways. A body that parses to no JSON object yields a
                // JSONException, while an exception thrown during parsing is returned as is.
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(exception = e)
            }
        }

        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Reads the element as the requested type; null when missing or not convertible.
    private inline fun <reified T : Any> JsonElement?.convertOrNull(): T? {
        if (this == null) return null
        return try {
            // The branch is picked by T's class, and any type not listed yields null. For example,
            // "12" read as Int gives 12 through asInt, while "abc" makes asInt throw, and the
            // catch turns that into null.
            when (T::class) {
                JsonObject::class -> asJsonObject as T
                JsonArray::class -> asJsonArray as T
                String::class -> asString as T
                Int::class -> asInt as T
                Long::class -> asLong as T
                Double::class -> asDouble as T
                Float::class -> asFloat as T
                Boolean::class -> asBoolean as T
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

}
