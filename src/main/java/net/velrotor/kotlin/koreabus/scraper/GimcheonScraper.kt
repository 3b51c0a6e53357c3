/*
 * Scrapes Gimcheon bus routes and then bus stops from one JSON endpoint with two blocking POST
 * requests, turns each element of the response's rows array into a Route or BusStop tagged
 * Area.GIMCHEON, and hands each one to resultWriter. The two requests differ only in their JSON
 * body parameters. If a response is missing or cannot be parsed, the error is added to exceptions
 * and scrap returns at once. A failed route request therefore also skips the stop request. Every
 * field is read through getStringOrNull, so an unreadable field becomes a null property rather
 * than an exception.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.Gson
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GimcheonScraper : AbstractScraper() {
    private var busStopIDs : List<String>

    init {
        busStopIDs = ArrayList()
    }

    // null when the field is missing or cannot be read as a string
    private fun JsonObject.getStringOrNull(key: String): String? {
        return try {
            // An absent key makes the lookup return null, which the safe call passes through; JSON
            // null or object values make asString throw, which the catch turns into null.
            this[key]?.asString
        } catch (e: Exception) {
            null
        }
    }

    override fun scrap() {
        // getting bus route information
        val busRouteJSONParameterGson = Gson().toJson(
                mapOf(
                    "methodName" to "getList",
                    "routeNm" to "",
                    "serviceName" to "mapBusiness"
                )
        )
        val busRouteJSONRequestProperties = mapOf(
                "Content-type" to "application/json; charset=UTF-8;"
        )

        // The route query sends an empty routeNm; the result carries either the response text in
        // value or a failure in exception.
        val busRouteJSONResponse = HTTPRequestUtility.getInstance().requestSync(
                "http://bus.gimcheon.go.kr/mpng/getList",
                "POST",
                null,
                busRouteJSONParameterGson,
                busRouteJSONRequestProperties,
                "utf-8",
                true
        )

        val busRouteJSONString = busRouteJSONResponse.value
        if (busRouteJSONString == null) {
            // The request's own exception is preferred; ResponseStringIsNullException covers a
            // null value that has no exception attached.
            exceptions.add(busRouteJSONResponse.exception ?: ResponseStringIsNullException())
            return
        }

        // Parsing can fail in two ways: it can throw, which is recorded here, or it can return
        // null, which is recorded below as a JSONException.
        val busRouteJSON = try {
            busRouteJSONString.toJsonObjectOrNull()
        } catch (e: Exception) {
            exceptions.add(e)
            return
        }
        if (busRouteJSON == null) {
            exceptions.add(JSONException())
            return
        }

        val busRouteJSONRows = busRouteJSON.getAsJsonArray("rows")
        for (routeJSONRowElement in busRouteJSONRows) {
            // Each element of rows must be a JSON object, because asJsonObject throws for any
            // other element type.
            val routeWebDataJSON = routeJSONRowElement.asJsonObject

            val route = Route()
            route.area = Area.GIMCHEON
            route.routeID = routeWebDataJSON.getStringOrNull("ROUTE_ID")
            // The display name comes from BRT_ID with surrounding spaces removed, so " 11 "
            // becomes "11".
            route.name = routeWebDataJSON.getStringOrNull("BRT_ID")?.trim()
            route.firstBusStopName = routeWebDataJSON.getStringOrNull("ST_STOP_NAME")
            route.lastBusStopName = routeWebDataJSON.getStringOrNull("ED_STOP_NAME")
            // Routes are written one by one as they are built, so they are kept even if the stop
            // request below fails.
            resultWriter.write(route)
        }

        // getting bus stop information
        val busStopJSONParameterGson = Gson().toJson(
                mapOf(
                    "methodName" to "getList",
                    "serviceName" to "mapBusiness",
                    "stationId" to "",
                    "stationNm" to ""
                )
        )
        val busStopJSONRequestProperties = mapOf(
                "Content-type" to "application/json; charset=UTF-8;"
        )

        // The stop query goes to the same URL and sends blank stationId and stationNm values.
        val busStopJSONResponse = HTTPRequestUtility.getInstance().requestSync(
                "http://bus.gimcheon.go.kr/mpng/getList",
                "POST",
                null,
                busStopJSONParameterGson,
                busStopJSONRequestProperties,
                "utf-8",
                true
        )

        val busStopJSONString = busStopJSONResponse.value
        if (busStopJSONString == null) {
            exceptions.add(busStopJSONResponse.exception ?: ResponseStringIsNullException())
            return
        }

        val busStopJSON = try {
            busStopJSONString.toJsonObjectOrNull()
        } catch (e: Exception) {
            exceptions.add(e)
            return
        }
        if (busStopJSON == null) {
            exceptions.add(JSONException())
            return
        }
        
        val busStopJSONRows = busStopJSON.getAsJsonArray("rows")
        for (busStopJSONRowElement in busStopJSONRows) {
            val busStopWebDataJSON = busStopJSONRowElement.asJsonObject

            val busStop = BusStop()
            busStop.area = Area.GIMCHEON
            busStop.busStopID = busStopWebDataJSON.getStringOrNull("STOP_ID")
            busStop.shortBusStopID = busStopWebDataJSON.getStringOrNull("STOP_SERVICEID")
            busStop.name = busStopWebDataJSON.getStringOrNull("STOP_KNAME")?.trim()
            // LOCAL_X fills the longitude and LOCAL_Y fills the latitude. If the field is missing,
            // the safe call leaves the coordinate null and the conversion is never run.
            busStop.longitude = busStopWebDataJSON.getStringOrNull("LOCAL_X")?.toDoubleOrNullAdvanced()
            busStop.latitude = busStopWebDataJSON.getStringOrNull("LOCAL_Y")?.toDoubleOrNullAdvanced()
            resultWriter.write(busStop)
        }
    }
}
