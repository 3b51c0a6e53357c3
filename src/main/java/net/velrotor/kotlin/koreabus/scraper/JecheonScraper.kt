/*
 * Downloads the Jecheon bus route and bus stop lists as JSON and writes each entry through
 * resultWriter as a Route or BusStop tagged with Area.JECHEON. scrap handles routes first and then
 * stops. Each step makes a synchronous GET and turns the body into a JsonObject with
 * parseJsonObject. If that fails, the step adds one exception to the shared exceptions list and
 * returns without writing anything. Single fields are read with getAs, which gives null instead of
 * throwing when a value is missing or has the wrong type.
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

class JecheonScraper : AbstractScraper() {

    /**
     * Route errors are caught and recorded, not thrown, so bus stops are still scraped after a
     * failed route request.
     */
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {

        // routes

        val routesResponse = HTTPRequestUtility.instance.requestSync(
            "https://its.jecheon.go.kr/bis/getRouteList.do",
            "GET",
            null,
            null,
            null,
            "utf-8",
            true
        )

        val routesString = routesResponse.value
        val routesException = routesResponse.exception
        // The pair holds either the parsed object or an exception, so the !! below only runs when
        // parsing succeeded.
        val (routesResult, routesResultException) = routesString.parseJsonObject(routesException)
        if (routesResultException != null) {
            exceptions.add(routesResultException)
            return
        }

        // A missing resultList is recorded in exceptions and this method returns.
        val resultList = routesResult!!.getAsJsonArray("resultList") ?: run {
            exceptions.add(JSONException())
            return
        }
        for (jsonElement in resultList) {

            val item = jsonElement.asJsonObject

            val route = Route()
            route.area = Area.JECHEON
            // The ID is read as a number and stored as its decimal string; a non-numeric value
            // leaves routeID null.
            route.routeID = item["ROUTE_ID"]?.getAs<Long>()?.toString()
            route.name = item["ROUTE_NAME"]?.getAs<String>()
            route.firstBusStopName = item["SNAME"]?.getAs<String>()
            route.lastBusStopName = item["ENAME"]?.getAs<String>()
            route.type = item["BUSTYPE"]?.getAs<String>()

            val subtitleComponents = JsonArray()
            // The direction code picks one subtitle word; any other or missing code leaves the
            // array empty, and the empty array is still attached as meta.
            when (item["ROUTE_DIRECTION"]?.getAs<String>()) {
                "1" -> subtitleComponents.add("기점발")
                "2" -> subtitleComponents.add("종점발")
                "3" -> subtitleComponents.add("순환")
                else -> {}
            }

            // without explicit endpoints, take them from the "first - last" route description
            if (route.firstBusStopName == null && route.lastBusStopName == null) {
                val routeExplain = item["ROUTE_EXPLAIN"]?.getAs<String>()
                // For example, "A - B" splits into "A " and " B" and trims to "A" and "B"; text
                // with no hyphen gives the same trimmed string for both ends.
                val endpoints = routeExplain?.split("-")
                route.firstBusStopName = endpoints?.firstOrNull()?.trim()
                route.lastBusStopName = endpoints?.lastOrNull()?.trim()
            }

            route.addMeta("subtitleComponents", subtitleComponents)

            resultWriter.write(route)
        }
    }

    private fun scrapBusStops() {

        // bus stops

        val busStopsResponse = HTTPRequestUtility.instance.requestSync(
            "https://its.jecheon.go.kr/bis/getBusStopList.do",
            "GET",
            null,
            null,
            null,
            "utf-8",
            true
        )

        val busStopsString = busStopsResponse.value
        val busStopsException = busStopsResponse.exception
        val (busStopsResult, busStopsResultException) = busStopsString.parseJsonObject(busStopsException)
        if (busStopsResultException != null) {
            exceptions.add(busStopsResultException)
            return
        }

        val resultList = busStopsResult!!.getAsJsonArray("resultList")!!
        for (jsonElement in resultList) {

            val item = jsonElement.asJsonObject

            val busStop = BusStop()
            busStop.area = Area.JECHEON
            // Numeric STOP_ID becomes a string the same way as ROUTE_ID.
            busStop.busStopID = item["STOP_ID"]?.getAs<Long>()?.toString()
            busStop.shortBusStopID = item["SERVICE_ID"]?.getAs<String>()
            busStop.name = item["STOP_NAME"]?.getAs<String>()
            // A JSON null or a non-numeric coordinate becomes null rather than aborting the loop.
            busStop.longitude = item["LNG"]?.getAs<Double>()
            busStop.latitude = item["LAT"]?.getAs<Double>()

            resultWriter.write(busStop)
        }
    }

    /**
     * A body that parses wins even when the request also reported an exception. A null body gives
     * the request exception, or ResponseStringIsNullException if there was none. A body that fails
     * to parse gives JSONException, and a throwing parser gives the thrown exception.
     */
    private fun String?.parseJsonObject(requestException: Exception?): Pair<JsonObject?, Exception?> {

        var exception = requestException
        if (exception == null && this == null) {
            exception = ResponseStringIsNullException()
        }

        this?.let {
            try {
                val jsonObject = this.toJsonObjectOrNull()
                if (jsonObject != null) return jsonObject to null
                else exception = JSONException()
            } catch (e: Exception) {
                return null to e
            }
        }

        return null to (exception ?: UnknownHTTPException())
    }

    /**
     * Dispatches on the reified type to Gson's matching accessor; unsupported types, JSON nulls
     * and failed conversions all yield null.
     */
    private inline fun <reified T: Any> JsonElement.getAs(): T? {
        return try {
            when (T::class) {
                JsonObject::class -> this.asJsonObject as T
                JsonArray::class -> this.asJsonArray as T
                String::class -> this.asString as T
                Int::class -> this.asInt as T
                Long::class -> this.asLong as T
                Double::class -> this.asDouble as T
                Float::class -> this.asFloat as T
                Boolean::class -> this.asBoolean as T
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }
}
