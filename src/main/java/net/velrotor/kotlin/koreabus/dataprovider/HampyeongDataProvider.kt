/*
 * Fetches bus data for the Hampyeong area from a public bus information web service and maps its
 * JSON into the library's Route, BusStop and info-element models. Each loader sends one
 * synchronous HTTP request, passes the body through parseResponse, and returns a Result carrying
 * either the mapped list or an exception. Routes are built by the shared routeFrom, and every JSON
 * field is read through nullIsSafelyAs, so missing or mistyped fields leave model properties unset
 * rather than failing. Stop-based arrivals come from a stop endpoint, while bus positions for a
 * route come with its stop list.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DurationElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * DataProvider for Hampyeong; it keeps no state between calls, so each method can be called on its
 * own in any order.
 */
class HampyeongDataProvider : DataProvider {

    companion object {
        /**
         * Maps one JSON item (from a route list or an arrival list) to a Route; absent fields
         * simply stay unset on the new Route.
         */
        fun routeFrom(item: JsonObject): Route {
            return Route().apply {
                area = Area.HAMPYEONG

                // LINE_ID is read as a Long and stored as text, so a non-numeric ID leaves routeID
                // null.
                routeID = item["LINE_ID"].nullIsSafelyAs<Long>()?.toString()

                item["LINE_NAME"].nullIsSafelyAs<String>()?.let { rawLineName ->
                    // "[순차(꼬리물기) 순환형] 1(장성행(한빛대방향)) / [순방향] 1(장성행(한빛대방향))"
                    // "[순차(꼬리물기) 순환형] 2-1(함평버스터미널-신광면-해방골)(함평-대성학교-삼성아파트-해방골-함평간호간호전문대학-금막-함평버스터미널-성남리)"
                    // "[순환형] 2-1(함평터미널-시장-금막-송동-신광면-해방골-용덕-금장-광매-함평간호대)(함평-해방골-용덕-함평간호대-광매-신광면-성남리-금막)"
                    // "[순차(꼬리물기)운행] 12(함평-장성-함평)"
                    // "[직선형] 급행1(함평-노하-용운-오동-가향-월야-보건지소)(보건지소-월야-가향-오동-용운-노하-함평)"

                    var lineName = rawLineName

                    // Drops the leading bracketed tag up to the first "]", e.g. "[T] 12(X-Y-X)"
                    // becomes "12(X-Y-X)".
                    if (lineName.startsWith("["))
                        lineName = lineName.substringAfter("]").trim()

                    // Name and direction are only set when the text ends with ")"; a plain name
                    // such as "12" leaves both unset.
                    if (lineName.endsWith(")")) {
                        val direction = lineName
                                .substring(
                                        startIndex = lineName.indexOf("(") + 1,
                                        endIndex = lineName.length - 1
                                )

                        // The direction runs from just after the first "(" to just before the
                        // final ")", e.g. "12(X-Y-X)" gives "X-Y-X"; any dots become " ~ ".
                        this.direction =
                                direction.replace(".", " ~ ")
                                        .trim()

                        // The name is everything before the first "(", e.g. "12".
                        name = lineName.substringBefore("(").trim()
                    }
                }

                // The element type is inferred from the String? properties being assigned.
                firstBusStopName = item["DIR_START"].nullIsSafelyAs()
                lastBusStopName = item["DIR_END"].nullIsSafelyAs()
            }
        }

        // Reads the element as the requested type; a missing element or a failed conversion gives null.
        private inline fun <reified T> JsonElement?.nullIsSafelyAs(): T? {
            if (this == null) return null
            return try {
                // Dispatch is on the reified class, so only the eight listed types convert; any
                // other requested type yields null.
                when (T::class) {
                    JsonObject::class -> asJsonObject as T
                    JsonArray::class  -> asJsonArray as T
                    String::class     -> asString as T
                    Int::class        -> asInt as T
                    Long::class       -> asLong as T
                    Double::class     -> asDouble as T
                    Float::class      -> asFloat as T
                    Boolean::class    -> asBoolean as T
                    else              -> null
                }
            } catch (e: Exception) {
                // Gson throws when the element is JsonNull or cannot be read as the asked type,
                // e.g. text read as Int, so those cases also come back as null.
                null
            }
        }
    }

    /**
     * Routes carry no arrival data here, while stop queries do, which is why
     * loadArrivalInfosOf(busStop) is supported and the route-and-stop variant is not.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = false
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true

    /**
     * Lists the routes serving a stop; a stop without an ID fails at once with BusStopException
     * before any request.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val routes = mutableListOf<Route>()

        // The stop ID is sent as a POST form parameter.
        val response = HTTPRequestUtility.instance.requestSync(
                "http://bis.hampyeong.go.kr/busmap/lineSearchList",
                "POST",
                mapOf("BUSSTOP_ID" to busStopID),
                null,
                null,
                "utf-8",
                true
        )

        // parseResponse returns a non-null JSON object whenever it returns no exception, which
        // makes the !! below hold.
        val (responseJson, requestException) = parseResponse(
                response = response.value,
                throwable = response.exception
        )

        if (requestException != null) return Result(requestException)

        // A missing or non-array "list" leaves the result empty rather than failing.
        responseJson!!["list"].nullIsSafelyAs<JsonArray>()?.forEach {
            val routeJson = it.asJsonObject
            routes.add(routeFrom(routeJson))
        }

        return Result(Routes(routes))
    }

    /**
     * Returns one Route per arrival entry, each holding a single ArrivalInfo built from the same
     * JSON object.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val routes = mutableListOf<Route>()

        // Unlike the other requests, this one is a GET with the stop ID in the query string.
        val response = HTTPRequestUtility.instance.requestSync(
                "http://bis.hampyeong.go.kr/busmap/lineStationArriveInfoList?BUSSTOP_ID=$busStopID",
                "GET",
                null,
                null,
                null,
                "utf-8",
                true
        )

        val (responseJson, requestException) = parseResponse(
                response = response.value,
                throwable = response.exception
        )

        if (requestException != null) return Result(requestException)

        responseJson!!["list"].nullIsSafelyAs<JsonArray>()?.forEach {
            val arrivalInfoJson = it.asJsonObject
            routes.add(routeFrom(arrivalInfoJson).apply {
                arrivalInfos.add(Route.ArrivalInfo().apply {
                    // "REMAIN_MIN": -999
                    // "REMAIN_MIN": -1
                    // "REMAIN_MIN": 0
                    // "REMAIN_MIN": 1
                    // "REMAIN_MIN": 888
                    arrivalInfoJson["REMAIN_MIN"].nullIsSafelyAs<Int>()?.let { estimatedMinutes ->
                        when (estimatedMinutes) {
                            // These codes are treated as imminent arrivals; any other value is
                            // minutes, e.g. 5 gives estimatedSeconds 300.
                            0, 1, 888 -> willArriveSoon = true

                            // minutes
                            else -> estimatedSeconds = estimatedMinutes * 60
                        }
                    }

                    // "LOW_BUS": 0
                    // "LOW_BUS": 1
                    arrivalInfoJson["LOW_BUS"].nullIsSafelyAs<Int>()?.let { lowBus ->
                        if (lowBus == 1) this.lowBus = true
                    }

                    // "REMAIN_STOP": 15
                    arrivalInfoJson["REMAIN_STOP"].nullIsSafelyAs<Int>()?.let {
                        // REMAIN_STOP is the number of stops still to go, e.g. 15.
                        estimatedBusStopCount = it
                    }

                    // "FIRST_LAST_BUS": 0
                    // "FIRST_LAST_BUS": 2
                    arrivalInfoJson["FIRST_LAST_BUS"].nullIsSafelyAs<Int>()?.let { firstLastBus ->
                        if (firstLastBus == 2) lastBus = true
                    }

                    // "BUSSTOP_NAME": "999"
                    // "BUSSTOP_NAME": "한빛아파트1차(BRT)"
                    arrivalInfoJson["BUSSTOP_NAME"].nullIsSafelyAs<String>()?.let { currentBusStopName ->
                        if (currentBusStopName != "999") {
                            // The name "999" is skipped, so currentBusStop is only set for a real
                            // stop name.
                            currentBusStop = BusStop().apply {
                                area = Area.HAMPYEONG
                                name = currentBusStopName
                            }
                        }
                    }
                })
            })
        }

        return Result(Routes(routes))
    }

    /**
     * The service offers no per-route arrivals at one stop, so this always fails with
     * NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    /**
     * Loads a route's stops with the buses currently at them; note the JSON keys are crossed, so
     * the LONGITUDE value (e.g. 35.06635) becomes latitude and LATITUDE becomes longitude.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())
        val busStops = mutableListOf<BusStop>()

        // The route ID is sent as a POST form parameter; a route without one fails earlier with
        // RouteException.
        val response = HTTPRequestUtility.instance.requestSync(
                "http://bis.hampyeong.go.kr/busmap/busLocationList",
                "POST",
                mapOf("LINE_ID" to routeID),
                null,
                null,
                "utf-8",
                true
        )

        val (responseJson, requestException) = parseResponse(
                response = response.value,
                throwable = response.exception
        )

        if (requestException != null) return Result(requestException)

        // Each array entry becomes one BusStop, in the order the service lists them.
        responseJson!!["list"].nullIsSafelyAs<JsonArray>()?.forEach {
            val busStopJson = it.asJsonObject

            busStops.add(BusStop().apply {
                area = Area.HAMPYEONG

                // "BUSSTOP_ID": "103302800",
                busStopID = busStopJson["BUSSTOP_ID"].nullIsSafelyAs<Long>()?.toString()

                // ARS_ID is read only when present and not JSON null, since asString on JsonNull
                // would throw.
                busStopJson["ARS_ID"]?.let { arsId ->
                    // "ARS_ID": "33493",
                    if (!arsId.isJsonNull) {
                        shortBusStopID = arsId.asString ?: arsId.asLong.toString()
                    }
                }

                // "BUSSTOP_NAME": "성남리"
                name = busStopJson["BUSSTOP_NAME"].nullIsSafelyAs()

                // "LONGITUDE": 35.06635,
                latitude = busStopJson["LONGITUDE"].nullIsSafelyAs<Double>()
                // "LATITUDE": 126.534097,
                longitude = busStopJson["LATITUDE"].nullIsSafelyAs<Double>()

                // "TYPE_CD": "02",
                // "ODOO": 6,

                // "CARNO": "전라69아7924",
                busStopJson["CARNO"].nullIsSafelyAs<String>()?.let { busNumber ->
                    arrivalInfos.add(BusStop.ArrivalInfo().apply {
                        // An entry with a CARNO means a bus is at this stop, so its arrival state
                        // is arrived regardless of CURR_STATUS.
                        state = BusStop.ArrivalInfo.State.arrived

                        // "CURR_STATUS": 0
                        // "CURR_STATUS": 3
                        // "CURR_STATUS": 5
                        // "CURR_STATUS": 7
                        busStopJson["CURR_STATUS"].nullIsSafelyAs<Int>()?.let { currentStatus ->
                            when (currentStatus) {
                                // these statuses leave the bus number unset
                                6, 8 -> {
                                }

                                in 1 until 8 -> this.busNumber = busNumber
                            }
                        }
                    })
                }
            })
        }

        return Result(BusStops(busStops))
    }

    /**
     * Bus positions on a route come from the same endpoint as its stop list, so this returns the
     * stops with their arrival entries.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // http://bis.hampyeong.go.kr/busmap/busLocationList

        return loadBusStopsOf(route)
    }

    /**
     * Collects route details in a fixed order: duration, interval, service hours, then operator.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())
        val infos = mutableListOf<InfoElement>()

        val response = HTTPRequestUtility.instance.requestSync(
                "http://bis.hampyeong.go.kr/busmap/lineDetail",
                "POST",
                mapOf("LINE_ID" to routeID),
                null,
                null,
                "utf-8",
                true
        )

        val (responseJson, requestException) = parseResponse(
                response = response.value,
                throwable = response.exception
        )

        if (requestException != null) return Result(requestException)

        // A missing "detail" object fails with the package's own JSONException, not the utility
        // one used in parseResponse.
        val detailJson =
                responseJson!!["detail"].nullIsSafelyAs<JsonObject>()
                        ?: return Result(net.velrotor.kotlin.koreabus.JSONException())

        // RUN_TIME, RUN_INTERVAL, FIRST_RUN_TIME, LAST_RUN_TIME

        detailJson["RUN_TIME"].nullIsSafelyAs<String>()?.let { runTimeRaw ->
            // "RUN_TIME": "약87분"
            // "RUN_TIME": "약83분"

            val runTime = runTimeRaw.removePrefix("약").parseToMilliseconds()

            // The duration comes from text such as "약87분", read without the "약".
            infos.add(DurationElement(runTime))
        }

        // Text such as "10-20분" is passed whole to parseMinMax to get the lower and upper
        // interval.
        detailJson["RUN_INTERVAL"].nullIsSafelyAs<String>()?.let { runIntervalRaw ->
            // "RUN_INTERVAL": "10-20분",

            infos.add(IntervalElement().parseMinMax(runIntervalRaw))
        }

        // First and last departure times are gathered into one element, which is kept only if
        // isValid accepts it.
        TimeElement().apply {
            // "FIRST_RUN_TIME": "06:00", <- at Monday through Friday
            //                  "이절지휴일제외",
            //                  "평일 78분, 토요일 47분",
            // "FIRST_RUN_TIME": "07:00",
            detailJson["FIRST_RUN_TIME"].nullIsSafelyAs<String>()?.let {
                // A time that cannot be parsed gives null instead of throwing.
                startTime = it.toMillisecondsOrNull()
            }

            // "LAST_RUN_TIME": "22:30", <- at Monday through Friday
            //                  "19:10",
            //                  "19:50",
            // "LAST_RUN_TIME": "21:40",
            detailJson["LAST_RUN_TIME"].nullIsSafelyAs<String>()?.let {
                endTime = it.toMillisecondsOrNull()
            }

            // Adding only when valid keeps a half-filled or empty time element out of the list.
            if (this.isValid()) infos.add(this)
        }

        // Operator name and phone numbers go into one element, which is likewise dropped if
        // isValid rejects it.
        CompanyElement().apply {
            // "COMP_NAME": "광주교통 <br />",
            detailJson["COMP_NAME"].nullIsSafelyAs<String>()?.let {
                // The service separates several names with " <br />", so "A <br />B" becomes "A,
                // B".
                name = it.replace(" <br />", ", ")
            }

            // "TEL_NO" separates several numbers with " <br />"
            detailJson["TEL_NO"].nullIsSafelyAs<String>()?.let {
                phoneNumber = it.replace(" <br />", ", ")
            }

            if (this.isValid()) infos.add(this)
        }

        // A detail object with none of the expected fields still succeeds, with an empty list.
        return Result(infos)
    }

    /**
     * Turns the raw body and request error into one Response that holds either a JSON object or an
     * exception, never neither.
     */
    private fun parseResponse(response: String?, throwable: Exception?):
            HTTPRequestUtility.Response<JsonObject?> {
        var requestException = throwable
        // A missing body with no reported error is still treated as a failure.
        if (requestException == null && response == null) {
            requestException = ResponseStringIsNullException()
        }

        // A non-null body is parsed even when an error was also reported, and that error is then
        // dropped; text that is not a JSON object gives JSONException.
        return try {
            response?.let {
                val responseJsonOrNull = it.toJsonObjectOrNull()
                if (responseJsonOrNull != null) {
                    HTTPRequestUtility.Response(value = responseJsonOrNull)
                } else {
                    HTTPRequestUtility.Response(exception = JSONException())
                }
            } ?: HTTPRequestUtility.Response(exception = requestException ?: UnknownHTTPException())
        } catch (e: Exception) {
            // Any exception while parsing is returned as the failure instead of propagating to the
            // loader.
            HTTPRequestUtility.Response(exception = e)
        }
    }
}
