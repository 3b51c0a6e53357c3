/*
 * Fetches Gimcheon bus data by posting a small JSON body to a single endpoint and mapping the
 * "rows" array of the reply into BusStop, Route or InfoElement models. The operation is chosen by
 * the methodName and serviceName entries in the body. Every loader follows the same path: check
 * the needed ID, build the body, send the POST, turn the reply string into a JsonObject with
 * parseResponse, then read each row field through asOrNull. A field that is missing or has the
 * wrong type becomes null instead of failing. Errors are returned inside Result instead of thrown,
 * and no state is kept between calls, so the methods can be called in any order.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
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
import net.velrotor.kotlin.utility.toMillisecondsOrNull
import org.jsoup.Jsoup
import org.w3c.dom.Document

class GimcheonDataProvider : DataProvider {

    /**
     * Plain bus-stop and route loads carry no arrival data, while arrival data for a bus stop can
     * be fetched separately through loadArrivalInfosOf(busStop).
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean = false
    override fun isRoutesContainsArrivalInfos(): Boolean = false

    override fun isBusStopsArrivalInfosAvailable(): Boolean = true

    /**
     * Returns the stops of a route in the order the server lists them. A route without an ID fails
     * with RouteException before any request is sent.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {

        // Check route has route ID
        //
        val routeID = route.routeID ?: return Result(exception = RouteException())

        // Load bus stops
        //
        val body = Gson().toJson(mapOf("methodName" to "getList", "serviceName" to "mapDetailBusiness", "routeId" to routeID, "routeNm" to ""))
        val headers = mapOf("Content-type" to "application/json; charset=UTF-8;")
        // Every loader posts to this same URL; only the body decides which server operation
        // answers.
        val response = HTTPRequestUtility.getInstance().requestSync("http://bus.gimcheon.go.kr/mpng/getList", "POST", null, body, headers, "utf-8", true)

        // Checking response
        //
        val responseJson = parseResponse<JsonObject>(response)

        // Any request or parse failure returns here, so the value!! below only runs when a
        // JsonObject was parsed.
        responseJson.exception?.let { return Result(exception = it) }

        // getAsJsonArray gives null when "rows" is absent, which the elvis below turns into an
        // empty list instead of an error.
        val rows = responseJson.value!!.getAsJsonArray("rows")

        val busStops = rows?.map {
            // Each element of rows must be a JSON object; asJsonObject throws for anything else,
            // and nothing in this method catches that.
            val row = it.asJsonObject

            BusStop().also {
                it.area = Area.GIMCHEON
                it.busStopID = row["STOP_ID"].asOrNull<String>()
                it.shortBusStopID = row["MOBI_NUM"].asOrNull<String>()
                it.name = row["STOP_KNAME"].asOrNull<String>()
                // Coordinates arrive as strings, with LOCAL_X holding longitude and LOCAL_Y
                // latitude; a missing or non-string field leaves the coordinate null.
                it.longitude = row["LOCAL_X"].asOrNull<String>()?.toDoubleOrNullAdvanced()
                it.latitude = row["LOCAL_Y"].asOrNull<String>()?.toDoubleOrNullAdvanced()
            }
        } ?: listOf()

        return Result(BusStops(busStops.toMutableList()))
    }

    /**
     * Each row describes one running bus and becomes its own BusStop, keyed by the stop the bus is
     * heading to, with exactly one ArrivalInfo. Two buses heading to the same stop therefore give
     * two entries with the same busStopID; they are not merged.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(exception = RouteException())

        // Load arrival information
        //
        val body = Gson().toJson(mapOf("methodName" to "getBusPositionList", "serviceName" to "mapBusiness", "routeId" to routeID, "routeNm" to ""))
        val headers = mapOf("Content-type" to "application/json; charset=UTF-8;")
        val response = HTTPRequestUtility.getInstance().requestSync("http://bus.gimcheon.go.kr/mpng/getList", "POST", null, body, headers, "utf-8", true)

        // Checking response
        //
        val responseJson = parseResponse<JsonObject>(response)

        responseJson.exception?.let { return Result(exception = it) }

        val rows = responseJson.value!!.getAsJsonArray("rows")

        val busStops = rows?.map {
            val row = it.asJsonObject

            BusStop().also {
                it.area = Area.GIMCHEON
                it.busStopID = row["END_LOCATION_ID"].asOrNull<String>()

                val arrivalInfo = BusStop.ArrivalInfo().also {
                    // Only the exact string "Y" marks a low-floor bus; a missing field or any
                    // other value gives false.
                    it.lowBus = row["LOW_PLATE"].asOrNull<String>() == "Y"
                    it.busNumber = row["PLATE_NO"].asOrNull<String>()
                    // The state name is added only when present, so additionalComponents holds at
                    // most one entry from this row.
                    row["STATE_CD_NM"].asOrNull<String>()?.let(it.additionalComponents::add)
                }

                it.arrivalInfos.add(arrivalInfo)
            }
        } ?: listOf()

        return Result(BusStops(busStops.toMutableList()))
    }

    /**
     * Lists the routes that pass the given stop; a stop without an ID fails with BusStopException
     * before any request.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Check busStop is has bus stop ID
        //
        val busStopID = busStop.busStopID ?: return Result(exception = BusStopException())

        // Load bus routes
        //
        val body = Gson().toJson(mapOf("methodName" to "getPassBusInfoList", "routeId" to "", "serviceName" to "mapBusiness", "stationId" to busStopID))
        val headers = mapOf("Content-type" to "application/json; charset=UTF-8;")
        val response = HTTPRequestUtility.getInstance().requestSync("http://bus.gimcheon.go.kr/mpng/getList", "POST", null, body, headers, "utf-8", true)

        // Checking response
        //
        val responseJson = parseResponse<JsonObject>(response)

        responseJson.exception?.let { return Result(exception = it) }

        val rows = responseJson.value!!.getAsJsonArray("rows")

        val routes = rows?.mapNotNull {
            val row = it.asJsonObject

            // Rows lacking a route name or route ID are dropped, so every returned Route has both
            // set.
            if (row["ROUTE_NAME_ORI"].asOrNull<String>() == null || row["ROUTE_ID"].asOrNull<String>() == null)
                return@mapNotNull null

            Route().also {
                it.area = Area.GIMCHEON
                it.routeID = row["ROUTE_ID"].asOrNull<String>()
                it.name = row["ROUTE_NAME_ORI"].asOrNull<String>()
            }
        } ?: listOf()

        return Result(Routes(routes.toMutableList()))
    }

    /**
     * Returns one Route per passing route, with at most one ArrivalInfo describing the nearest
     * approaching bus reported by the server.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(exception = BusStopException())

        // Load bus routes
        //
        val body = Gson().toJson(mapOf("methodName" to "clickBusList", "routeId" to "", "serviceName" to "mapBusiness", "stationId" to busStopID))
        val headers = mapOf("Content-type" to "application/json; charset=UTF-8;")
        val response = HTTPRequestUtility.getInstance().requestSync("http://bus.gimcheon.go.kr/mpng/getList", "POST", null, body, headers, "utf-8", true)

        // Checking response
        //
        val responseJson = parseResponse<JsonObject>(response)

        responseJson.exception?.let { return Result(exception = it) }

        val rows = responseJson.value!!.getAsJsonArray("rows")

        val routes = rows?.mapNotNull {
            val row = it.asJsonObject

            if (row["ROUTE_ID"].asOrNull<String>() == null)
                return@mapNotNull null

            Route().also { route ->
                route.area = Area.GIMCHEON
                route.routeID = row["ROUTE_ID"].asOrNull<String>()
                route.name = row["ROUTE_NAME"].asOrNull<String>()

                // "station" is read as the number of stops the bus is away. When it is missing or
                // not a number, the route is still returned, but with no arrival info.
                row["station"].asOrNull<Int>()?.let { stationCount ->
                    val arrivalInfo = Route.ArrivalInfo().also { info ->
                        info.estimatedBusStopCount = stationCount

                        // The time field name is built from the stop count padded to two digits,
                        // so a count of 3 reads "PREDICT_TIME_03" and a count of 12 reads
                        // "PREDICT_TIME_12".
                        row["PREDICT_TIME_${stationCount.toString().padStart(2, '0')}"].asOrNull<Int>()?.let { seconds ->
                            if (seconds > 0) {
                                // Example: 90 gives an estimate of 90 seconds, while 0 or a
                                // negative value sets willArriveSoon and leaves estimatedSeconds
                                // unset.
                                info.estimatedSeconds = seconds
                            } else {
                                info.willArriveSoon = true
                            }
                        }
                    }

                    route.arrivalInfos.add(arrivalInfo)
                }
            }
        } ?: listOf()

        return Result(Routes(routes.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival data for a single route at a single stop is not offered by this provider, so
        // this always fails without a request.
        return Result(exception = NotSupportedException())
    }

    /**
     * Builds route details from each row: an optional company element followed by weekday and
     * holiday service times.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(exception = RouteException())

        // Load route information
        //
        val body = Gson().toJson(mapOf("methodName" to "getDetailList", "serviceName" to "mapBusiness", "routeId" to routeID, "routeNm" to ""))
        val headers = mapOf("Content-type" to "application/json; charset=UTF-8;")
        val response = HTTPRequestUtility.getInstance().requestSync("http://bus.gimcheon.go.kr/mpng/getList", "POST", null, body, headers, "utf-8", true)

        // Checking response
        //
        val responseJson = parseResponse<JsonObject>(response)

        responseJson.exception?.let { return Result(exception = it) }

        val informationElements = mutableListOf<InfoElement>()

        val rows = responseJson.value!!.getAsJsonArray("rows")

        rows?.forEach {
            val row = it.asJsonObject

            row["COMPANY_NAME"].asOrNull<String>()?.let {
                // Only rows that name a company add a CompanyElement.
                informationElements.add(CompanyElement(it))
            }

            val startTimeOfWeekday = row["SWEEKDAY"].asOrNull<String>()?.toMillisecondsOrNull()
            val endTimeOfWeekday = row["EWEEKDAY"].asOrNull<String>()?.toMillisecondsOrNull()

            // Both TimeElements are added even when their times are null. A row with a company
            // name therefore yields three elements, and a row without one yields two.
            informationElements.add(TimeElement(startTimeOfWeekday, endTimeOfWeekday, condition = DayCondition.weekday))

            val startTimeOfHoliday = row["SHOLIDAY"].asOrNull<String>()?.toMillisecondsOrNull()
            val endTimeOfHoliday = row["EHOLIDAY"].asOrNull<String>()?.toMillisecondsOrNull()

            informationElements.add(TimeElement(startTimeOfHoliday, endTimeOfHoliday, condition = DayCondition.holiday))
        }

        return Result(informationElements)
    }

    // Converts the raw string response into the requested type; a present response string is parsed even if the request reported an exception
    private inline fun <reified T> parseResponse(response: HTTPRequestUtility.Response<String>): HTTPRequestUtility.Response<T> {
        val responseString = response.value
        var exception = response.exception

        // A reply with neither a body nor an exception is reported as
        // ResponseStringIsNullException instead of succeeding with nothing.
        if (exception == null && responseString == null)
            exception = ResponseStringIsNullException()

        if (responseString != null) {
            try {
                // Dispatches on the Java class of T. A type not listed here stops at once with
                // UnsupportedTypeException, even if the request itself succeeded.
                when (T::class.java) {
                    String::class.java -> return HTTPRequestUtility.Response(responseString as T)
                    JsonObject::class.java -> {
                        // If conversion yields null, control falls through and JSONException
                        // replaces any exception the request carried; that exception is returned
                        // at the last line.
                        responseString.toJsonObjectOrNull()?.let { return HTTPRequestUtility.Response(it as T) }
                        exception = JSONException()
                    }
                    JsonArray::class.java -> {
                        // A malformed or non-array body makes JsonParser or asJsonArray throw; the
                        // catch below returns that exception as is.
                        JsonParser.parseString(responseString)?.asJsonArray?.let { return HTTPRequestUtility.Response(it as T) }
                        exception = JSONException()
                    }
                    Document::class.java -> {
                        responseString.asXMLDocument()?.let { return HTTPRequestUtility.Response(it as T) }
                        exception = XMLException()
                    }
                    org.jsoup.nodes.Document::class.java -> {
                        Jsoup.parse(responseString)?.let { return HTTPRequestUtility.Response(it as T) }
                        exception = HTMLException()
                    }
                    else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
                }
            } catch (e: Exception) {
                // Exceptions thrown while parsing are returned inside the Response instead of
                // propagating to the loader.
                return HTTPRequestUtility.Response(exception = e)
            }
        }

        // When there is no body, the request's own exception wins. When a body failed to parse,
        // the parse exception set above wins. UnknownHTTPException is used only if neither exists.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Reads a JSON element as the requested type, or null if it is missing or of another type
    private inline fun <reified T> JsonElement?.asOrNull(): T? {
        if (this == null)
            return null

        return try {
            // T::class is compared with Kotlin classes, so Int here matches the reified Int
            // requested by callers such as the "station" lookup.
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
            // Covers Gson refusing a conversion, for example a JSON null or object read as a
            // String, or a non-numeric string read as Int. Either way the caller simply sees null.
            null
        }
    }
}
