/*
 * Scrapes Asan bus routes and their stops from the city's mobile traffic service and writes each
 * new Route and BusStop to resultWriter. scrap runs one route search for each busRoute value from
 * 0 to 9. For each route it has not seen before, it writes the route and calls scrapBusStops,
 * which posts that route's ID to the detail endpoint. Both methods pass the raw body through
 * parseResponse, and on a request or parse failure they record the exception in exceptions and
 * carry on. The routeIDs and busStopIDs lists are kept on the instance, so a route or stop that
 * several queries return is written only once.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.UnsupportedTypeException
import net.velrotor.kotlin.utility.XMLException
import net.velrotor.kotlin.utility.asXMLDocument
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.jsoup.Jsoup
import org.w3c.dom.Document

class AsanScraper : AbstractScraper() {
    /**
     * IDs of routes already written; this list is never cleared here, so a second call to scrap on
     * the same instance skips every route it has already seen.
     */
    private val routeIDs = ArrayList<String>()
    /**
     * Shared across all routes, so a stop that several routes serve is written once, for the first
     * route that lists it.
     */
    private val busStopIDs = ArrayList<String>()

    override fun scrap() {
        for (i in 0 until 10) {
            // The one-second pause comes before every search, including the first, so a full run
            // of ten searches takes at least ten seconds.
            Thread.sleep(1000L)
            val params = mapOf("busRoute" to i)

            val httpResponse = HTTPRequestUtility.instance.requestSync(
                "https://bus.asan.go.kr/mobile/traffic/searchBusRoute",
                "POST",
                params,
                null,
                null,
                "utf-8",
                true
            )
            val body = httpResponse.value
            var bodyException = httpResponse.exception
            // A request that yields neither a body nor an exception counts as a failure, so
            // parseResponse always has an exception to fall back on.
            if (bodyException == null && body == null) bodyException = ResponseStringIsNullException()

            val response = parseResponse<JsonObject>(body, bodyException)

            val responseException = response.exception
            if (responseException != null) {
                this.exceptions.add(responseException)
                continue
            }

            // The non-null assertion holds because every path in parseResponse that leaves
            // exception null sets value.
            val responseJSON = response.value!!
            // A missing or non-array busRouteList skips this search value without recording an
            // error.
            val routeList = responseJSON["busRouteList"]?.getAs<JsonArray>() ?: continue

            for (routeJson in routeList) {
                val routeJSON = routeJson.asJsonObject

                val routeID = routeJSON["route_id"]?.getAs<String>()?.trim()
                // Blank or missing IDs and duplicates are rejected before any other field is read.
                if (routeID.isNullOrEmpty() || this.routeIDs.contains(routeID)) continue
                val routeName = routeJSON["route_name"]?.getAs<String>()?.trim()
                val routeType = routeJSON["route_type"]?.getAs<String>()?.trim()
                val firstBusStopName = routeJSON["st_stop_name"]?.getAs<String>()?.trim()
                val lastBusStopName = routeJSON["ed_stop_name"]?.getAs<String>()?.trim()

                this.routeIDs.add(routeID)

                val route = Route()
                route.area = Area.ASAN
                route.routeID = routeID
                route.name = routeName
                route.firstBusStopName = firstBusStopName
                route.lastBusStopName = lastBusStopName
                // The type is looked up by the raw route_type string, so a missing or unmapped
                // code gives whatever the map returns for it.
                route.type = StaticValue.asanRouteTypeCodeMap[routeType]

                resultWriter.write(route)

                // Stops are fetched straight after each route is written, with no pause before the
                // detail request.
                this.scrapBusStops(route)
            }
        }
    }

    private fun scrapBusStops(route: Route) {
        // Routes coming from scrap always have a non-empty routeID, so this throws only for other
        // callers.
        val routeID = route.routeID ?: throw RouteException()
        val params = mapOf("busRouteId" to routeID)

        val httpResponse = HTTPRequestUtility.instance.requestSync(
            "https://bus.asan.go.kr/mobile/traffic/searchBusRouteDetail",
            "POST",
            params,
            null,
            null,
            "utf-8",
            true
        )
        val body = httpResponse.value
        var bodyException = httpResponse.exception
        if (bodyException == null && body == null) bodyException = ResponseStringIsNullException()

        val response = parseResponse<JsonObject>(body, bodyException)

        val responseException = response.exception
        if (responseException != null) {
            this.exceptions.add(responseException)
            return
        }

        val responseJSON = response.value!!
        // A missing detail list ends this route quietly, with nothing added to exceptions.
        val busStopList = responseJSON["busRouteDetailList"]?.getAs<JsonArray>() ?: return

        for (busStopJson in busStopList) {
            val busStopJSON = busStopJson.asJsonObject

            // A missing stop_id is handled like a blank one, and the entry is skipped.
            val busStopID = busStopJSON["stop_id"]?.getAs<String>()?.trim() ?: ""
            if (busStopID.isEmpty()) continue
            val shortBusStopID = busStopJSON["service_id"]?.getAs<String>()?.trim()
            val busStopName = busStopJSON["stop_name"]?.getAs<String>()?.trim()
            // Coordinates are read as strings and converted; a missing field, or one that getAs
            // cannot read as a string, leaves the coordinate null.
            val longitude = busStopJSON["lng"]?.getAs<String>()?.trim()
                ?.toDoubleOrNullAdvanced()
            val latitude = busStopJSON["lat"]?.getAs<String>()?.trim()
                ?.toDoubleOrNullAdvanced()

            // Deduplication runs after the fields are read, so fields are parsed even for stops
            // that are then skipped.
            if (this.busStopIDs.contains(busStopID))  continue
            this.busStopIDs.add(busStopID)

            val busStop = BusStop()
            busStop.area = Area.ASAN
            busStop.busStopID = busStopID
            busStop.shortBusStopID = shortBusStopID
            busStop.name = busStopName
            busStop.longitude = longitude
            busStop.latitude = latitude

            resultWriter.write(busStop)
        }
    }

    // Converts a response body into the requested type; falls back to the given exception when it can't be parsed
    private inline fun <reified T> parseResponse(value: String?, exception: Exception?): HTTPRequestUtility.Response<T> {
        // This starts as the request's exception and is replaced only when a body is present but
        // fails to parse into T.
        var parseException = exception
        if (value != null) {
            try {
                when (T::class.java) {
                    String::class.java -> return HTTPRequestUtility.Response(value = value as T)
                    JsonObject::class.java -> {
                        val jsonObject = value.toJsonObjectOrNull()
                        if (jsonObject != null) return HTTPRequestUtility.Response(value = jsonObject as T)
                        parseException = JSONException()
                    }
                    JsonArray::class.java -> {
                        // Malformed JSON makes parseString throw, and a non-array root makes
                        // asJsonArray throw; the catch below turns either into the returned
                        // exception.
                        val jsonArray = JsonParser.parseString(value)?.asJsonArray
                        if (jsonArray != null) return HTTPRequestUtility.Response(value = jsonArray as T)
                        parseException = JSONException()
                    }
                    Document::class.java -> {
                        val document = value.asXMLDocument()
                        if (document != null) return HTTPRequestUtility.Response(value = document as T)
                        parseException = XMLException()
                    }
                    org.jsoup.nodes.Document::class.java -> {
                        val document: org.jsoup.nodes.Document? = Jsoup.parse(value)
                        if (document != null) return HTTPRequestUtility.Response(value = document as T)
                        parseException = HTMLException()
                    }
                    else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
                }
            } catch (e: Exception) {
                // A thrown parse error replaces any request exception in the result.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        // Reached when the body is null or a parser returned null; for example, a null body with
        // no request exception yields UnknownHTTPException.
        return HTTPRequestUtility.Response(exception = parseException ?: UnknownHTTPException())
    }

    // Reads the element as the requested type, or null when it isn't of that type
    private inline fun <reified T> JsonElement.getAs(): T? {
        return try {
            // Gson's asString also converts number primitives, so a numeric route_id or lat still
            // reads as a String here.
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
            // Any conversion failure, including a JSON null, becomes null, so callers treat a
            // field of the wrong type the same as a missing one.
            null
        }
    }
}
