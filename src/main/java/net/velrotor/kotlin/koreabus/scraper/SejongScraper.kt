/*
 * Scrapes Sejong bus routes and their stops, writing each newly seen one to the inherited
 * resultWriter and collecting failures in the inherited exceptions list. scrap starts scrapRoutes,
 * which posts ten numbered queries, turns each response into a JSON object and builds a Route for
 * every entry. For each route ID not seen before it writes the route and then calls scrapBusStops,
 * which loads that route's stops through the data provider and writes the stops whose IDs are new.
 * The routeIDs and busStopIDs lists are never cleared, so a second scrap on the same instance
 * writes nothing already written.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.dataprovider.SejongDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class SejongScraper : AbstractScraper() {

    /**
     * Checked with contains, a linear scan, so each lookup costs more as the list grows.
     */
    private val routeIDs = mutableListOf<String>()
    private val busStopIDs = mutableListOf<String>()
    val sejonDataProvider = SejongDataProvider()

    override fun scrap() {
        this.scrapRoutes()
    }

    private fun scrapRoutes() {
        (0..9).forEach {
            // Each digit from 0 to 9 is sent as the busRoute parameter, with SSL exceptions
            // ignored.
            val routePartResponse = HTTPRequestUtility.instance.requestSync(
                address = "https://bis.sejong.go.kr/mobile/traffic/searchBusRoute.do",
                method = "POST",
                parameters = mapOf("busRoute" to it),
                headers = null,
                body = null,
                charset = "utf-8",
                ignoreSSLException = true
            )

            // Parse the response body into a JSON object, keeping the first error encountered
            val responseString = routePartResponse.value
            var responseException = routePartResponse.exception
            // A response with neither a value nor an exception is turned into
            // ResponseStringIsNullException.
            if (responseException == null && responseString == null) {
                responseException = ResponseStringIsNullException()
            }
            val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
                if (responseString != null) {
                    try {
                        val jsonObject = responseString.toJsonObjectOrNull()
                        if (jsonObject != null) {
                            return@run HTTPRequestUtility.Response<JsonObject>(jsonObject, null)
                        }
                        // A null parse result is recorded as JSONException and reported by the
                        // fallback below, while a thrown parse exception is returned as is.
                        responseException = JSONException()
                    } catch (e: Exception) {
                        return@run HTTPRequestUtility.Response<JsonObject>(null, e)
                    }
                }
                HTTPRequestUtility.Response<JsonObject>(null, responseException ?: UnknownHTTPException())
            }

            val routePartException = jsonResponse.exception
            if (routePartException != null) {
                exceptions.add(routePartException)
                // This returns from scrapRoutes rather than from the lambda, so one failed query
                // stops every remaining digit.
                return
            }

            val routePart = jsonResponse.value!!

            // A missing or non-array busRouteList skips only this digit.
            val routes = routePart["busRouteList"].safeAsJsonArray() ?: return@forEach

            for (routeInfo in routes) {
                val route = Route()
                route.area = Area.SEJONG

                // asJsonObject throws for a non-object entry, and nothing here catches it.
                val routeJson = routeInfo.asJsonObject

                route.routeID = routeJson["route_id"].asStringOrNull()
                route.name = routeJson["route_name"].asStringOrNull()
                route.firstBusStopName = routeJson["st_stop_name"].asStringOrNull()
                route.lastBusStopName = routeJson["ed_stop_name"].asStringOrNull()

                val startTime = routeJson["start_time"].asStringOrNull()
                val endTime = routeJson["end_time"].asStringOrNull()
                val allocTime = routeJson["alloc_time"].asStringOrNull()

                // The times are kept as raw strings, and a missing one becomes a JSON null
                // property.
                val meta = JsonObject().apply {
                    addProperty("start_time", startTime)
                    addProperty("end_time", endTime)
                    addProperty("alloc_time", allocTime)
                }
                route.meta = meta

                route.type = routeJson["route_type"].asStringOrNull()?.trim()?.let { StaticValue.sejongRouteTypeCodeMap[it] }

                // Only a non-blank code with no mapping is reported, and the route is still
                // written with a null type.
                if (String.isNotEmpty(routeJson["route_type"].asStringOrNull()?.trim()) && route.type == null) {
                    exceptions.add(UnknownRouteTypeException(routeJson["route_type"].asStringOrNull()?.trim(), route))
                }

                // A route without an ID is neither written nor used to load stops, though an
                // unknown-type exception may already have been recorded for it.
                val routeID = route.routeID ?: continue

                if (!this.routeIDs.contains(routeID)) {
                    // The route is written before its stops, and its ID is recorded only after
                    // they are processed.
                    resultWriter.write(route)
                    scrapBusStops(route)
                    routeIDs.add(routeID)
                }
            }
        }
    }


    private fun scrapBusStops(route: Route) {
        val busStopsResult = sejonDataProvider.loadBusStopsOf(route)

        val busStopsException = busStopsResult.exception
        // The route itself is already written when loading its stops fails.
        if (busStopsException != null) {
            this.exceptions.add(busStopsException)
            return
        }

        val busStops = busStopsResult.value!!

        busStops.list.forEach { b ->
            val busStopID = b.busStopID ?: return@forEach
            if (this.busStopIDs.contains(busStopID).not()) {
                this.resultWriter.write(b)
                this.busStopIDs.add(busStopID)
            }
        }
    }

}

// Converts a JSON element to the requested type; null when absent or not convertible
private inline fun <reified T : Any> JsonElement?.valueAs(): T? {
    if (this == null) return null
    // A JSON null or a mismatched shape, such as asString on an object, throws inside the
    // as-conversions and yields null here, and unsupported types also give null.
    return try {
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

private fun JsonElement?.asStringOrNull(): String? = valueAs<String>()

private fun JsonElement?.safeAsJsonArray(): JsonArray? = valueAs<JsonArray>()
