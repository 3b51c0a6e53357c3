/*
 * Scrapes the Cheonan bus information service over two POST endpoints. scrap() posts an empty
 * search keyword to the route list endpoint and writes each entry as a Route to resultWriter. For
 * each route with an ID it calls scrapBusStops, which posts that ID and writes each stop not
 * written before. Every response goes through toJsonObjectResponse, and any failure is added to
 * exceptions instead of being thrown. busStopIDs is shared by all route calls on one instance, so
 * a stop served by several routes is written once.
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

class CheonanScraper: AbstractScraper() {
    private val urlPrefix = "https://its.cheonan.go.kr/bis/"
    /**
     * Holds the IDs of stops already written. It is never cleared, so a second scrap() call on the
     * same instance skips every stop written by the first call.
     */
    private var busStopIDs: MutableList<String> = mutableListOf()

    override fun scrap()
    {
        val url = "${urlPrefix}getRouteList.do"
        val result = HTTPRequestUtility.getInstance().requestSync(
            url,
            "POST",
            mapOf("searchKeyword" to ""),
            null,
            null,
            "utf-8",
            true
        )
            .toJsonObjectResponse()
        // A failed request or parse is recorded and ends the scrape here, so no routes are written
        // and no stop requests are made.
        result.exception?.let {
            this.exceptions.add(it)
            return
        }

        // value is non-null at this point because toJsonObjectResponse only returns a response
        // without an exception when it holds parsed JSON. A missing or non-array resultList writes
        // nothing.
        result.value!!.get("resultList")
            ?.convertOrNull<JsonArray>()
            ?.forEach {
                val json = it.asJsonObject
                val route = Route().apply {
                    area = Area.CHEONAN
                    // ROUTE_ID is read as a Long and turned back into a string, so a string value
                    // "0123" becomes "123". A non-numeric value gives null, and that route then
                    // gets no stop request.
                    routeID = json["ROUTE_ID"]?.convertOrNull<Long>()?.toString()
                    name = json["ROUTE_NAME"]?.convertOrNull<String>()
                    direction = json["ROUTE_EXPLAIN"]?.convertOrNull<String>()
                    this.meta = json
                }
                resultWriter.write(route)
                // Stops are fetched synchronously inside the loop, so each route's stops are
                // written right after that route.
                route.routeID?.let { scrapBusStops(it) }
            }
    }

    fun scrapBusStops(routeId: String) {
        val url = "${urlPrefix}getRealtimeBusLocPopList.do"
        val result = HTTPRequestUtility.getInstance().requestSync(
            url,
            "POST",
            mapOf("routeId" to routeId),
            null,
            null,
            "utf-8",
            true
        )
            .toJsonObjectResponse()
        // A failure here only skips this route's stops. scrap() goes on with the next route.
        result.exception?.let {
            this.exceptions.add(it)
            return
        }

        result.value!!.get("resultList")
            ?.convertOrNull<JsonArray>()
            ?.forEach {
                val json = it.asJsonObject
                val busStop = BusStop().apply {
                    area = Area.CHEONAN
                    busStopID = json["NODE_ID"]?.convertOrNull<Long>()?.toString()
                    shortBusStopID = json["SERVICE_ID"]?.convertOrNull<Long>()?.toString()
                    name = json["STOP_NAME"]?.convertOrNull<String>()
                    longitude = json["LNG"]?.convertOrNull<Double>()
                    latitude = json["LAT"]?.convertOrNull<Double>()
                }
                val busStopID = busStop.busStopID
                // Stops without a NODE_ID are dropped. When the same stop appears on several
                // routes, only the version from the first route is written.
                if(busStopID != null && !this.busStopIDs.contains(busStopID)) {
                    resultWriter.write(busStop)
                    this.busStopIDs.add(busStopID)
                }
            }
    }

    // Parses the response body as a JSON object; a parse failure replaces any earlier error.
    private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
        val body = this.value
        var exception: Exception? = this.exception
        if(exception == null && body == null) {
            exception = ResponseStringIsNullException()
        }
        // The body is parsed even when the request also reported an exception. A successful parse
        // discards that exception.
        if(body != null) {
            try {
                val json = body.toJsonObjectOrNull()
                if(json != null) {
                    return HTTPRequestUtility.Response<JsonObject>(value = json)
                }
                exception = JSONException()
            } catch(e: Exception) {
                return HTTPRequestUtility.Response<JsonObject>(exception = e)
            }
        }
        return HTTPRequestUtility.Response<JsonObject>(exception = exception ?: UnknownHTTPException())
    }

    // Reads the element as the requested type, or null when it cannot be read as that type.
    private inline fun <reified T> JsonElement.convertOrNull(): T? {
        return try {
            // The match uses the reified Kotlin class, and any type not listed returns null.
            // Gson's accessors throw for JsonNull or for the wrong kind of element, and the catch
            // turns that into null. A numeric string such as "12" read as Long gives 12.
            when(T::class) {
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
        } catch(e: Exception) {
            null
        }
    }
}
