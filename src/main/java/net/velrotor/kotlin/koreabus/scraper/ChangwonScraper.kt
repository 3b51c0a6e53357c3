/*
 * Scrapes Changwon bus routes and then bus stops from two JSON endpoints, turning each row into a
 * Route or BusStop that is passed to resultWriter. Each step makes one synchronous GET and
 * converts the string reply with toJsonObjectResponse. If that fails, the step adds the exception
 * to the shared exceptions list and writes nothing. Row fields go through null-returning helpers,
 * so a missing or mistyped field leaves that property null instead of stopping the scrape.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class ChangwonScraper : AbstractScraper() {
    /**
     * A request or parse failure in scrapRoutes is recorded, not thrown, so scrapBusStops still
     * runs afterwards.
     */
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        // The run block yields the route list; because run is inline, the return below leaves
        // scrapRoutes entirely and skips the forEach.
        run {
            val body = mapOf(
                "searchCondition" to "",
                "searchKeyword" to ""
            )
            val header = mapOf(
                "User-Agent" to "OkHttp3"
            )
            val response = toJsonObjectResponse(
                HTTPRequestUtility.getInstance().requestSync(
                    "http://bus.changwon.go.kr/search/getRouteList.do",
                    "GET",
                    body,
                    null,
                    header,
                    "utf-8",
                    true
                )
            )

            val exception = response.exception
            if (exception != null) {
                exceptions.add(exception)
                return
            }

            // If "rows" is absent or not an array, an empty list results and no exception is
            // recorded; a row that is not an object throws ClassCastException out of scrap.
            response.value!!["rows"].asJsonArrayOrNull()?.map {
                val routeJson = it as JsonObject
                val route = Route()
                route.area = Area.CHANGWON
                // The ID is read as a long and turned back into text, so a numeric 379001000
                // becomes "379001000"; a value that can't be read as a long leaves routeID null.
                route.routeID = routeJson["routeId"].asLongOrNull()?.toString()
                route.name = routeJson["routeNo"].asStringOrNull()
                route.firstBusStopName = routeJson["startRoute"].asStringOrNull()
                route.lastBusStopName = routeJson["endRoute"].asStringOrNull()
                // The raw row is kept as meta, so fields not mapped here stay available.
                route.meta = routeJson

                // An unmapped color code still yields a route with a null type plus an
                // UnknownRouteTypeException; a missing code records nothing.
                routeJson["routeColorCode"].asStringOrNull()?.run {
                    route.type = StaticValue.changwonRouteTypeColorCodeMap[this]
                    if (route.type == null) {
                        val ex = UnknownRouteTypeException(this, route)
                        exceptions.add(ex)
                    }
                }

                route
            } ?: listOf()
        }.forEach {
            resultWriter.write(it)
        }
    }

    private fun scrapBusStops() {
        run {
            val header = mapOf(
                "User-Agent" to "OkHttp3"
            )
            val response = toJsonObjectResponse(
                HTTPRequestUtility.getInstance().requestSync(
                    "http://bus.changwon.go.kr/search/getBusList.do",
                    "GET",
                    null,
                    null,
                    header,
                    "utf-8",
                    true
                )
            )

            val exception = response.exception
            if (exception != null) {
                exceptions.add(exception)
                return
            }

            response.value!!["rows"].asJsonArrayOrNull()?.map {
                val stopJson = it as JsonObject
                val busStop = BusStop()
                busStop.area = Area.CHANGWON
                // busStopID comes from the numeric sttnId, while shortBusStopID is sttnSrvcId
                // taken as a string.
                busStop.busStopID = stopJson["sttnId"].asLongOrNull()?.toString()
                busStop.shortBusStopID = stopJson["sttnSrvcId"].asStringOrNull()
                busStop.longitude = stopJson["xCrdnt"].asDoubleOrNull()
                busStop.latitude = stopJson["yCrdnt"].asDoubleOrNull()
                busStop.name = stopJson["sttnKoreanNm"].asStringOrNull()

                busStop
            } ?: listOf()
        }.forEach {
            resultWriter.write(it)
        }
    }

    // Parses the response string as a JSON object, keeping the request's exception if there is one.
    private fun toJsonObjectResponse(response: HTTPRequestUtility.Response<String>): HTTPRequestUtility.Response<JsonObject> {
        val responseString = response.value
        var exception: Exception? = response.exception
        // A body that parses to an object is returned even if the request also reported an
        // exception. A body that isn't a JSON object gets JSONException, replacing any request
        // exception. An exception thrown while parsing is returned unchanged. A null body keeps
        // the request's exception or gets ResponseStringIsNullException.
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        if (responseString != null) {
            try {
                val jsonObject = responseString.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(value = jsonObject)
                }
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Conversions that yield null for a missing element or one of another type.
    private fun JsonElement?.asJsonArrayOrNull(): JsonArray? =
        try {
            // An explicit JSON null also ends up null here, since Gson's getter throws for it and
            // the catch absorbs that.
            this?.asJsonArray
        } catch (e: Exception) {
            null
        }

    private fun JsonElement?.asLongOrNull(): Long? =
        try {
            this?.asLong
        } catch (e: Exception) {
            null
        }

    private fun JsonElement?.asDoubleOrNull(): Double? =
        try {
            this?.asDouble
        } catch (e: Exception) {
            null
        }

    private fun JsonElement?.asStringOrNull(): String? =
        try {
            this?.asString
        } catch (e: Exception) {
            null
        }
}
