/*
 * Reads the Daegu city bus information web API over HTTP GET, parses the JSON with Gson, and turns
 * it into Route and BusStop models for the DataProvider contract. Every loader follows the same
 * steps: reject a missing ID, make one synchronous request, collapse transport, empty-body and
 * parse failures into a single HTTPRequestUtility.Response, then walk the "body" element with
 * local accessors that turn type errors into null. loadBusStopsOf stores "moveDir" and "seq" as
 * meta on each stop. loadArrivalInfosOf(route) then relies on that "moveDir" meta to match live
 * bus positions to cached or freshly loaded stops.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NoLoadedBusStopsException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class DaeguDataProvider : DataProvider {
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop with no ID fails at once with BusStopException, before any network request is
        // made.
        val busStopID = busStop.busStopID ?: return Result<Routes>(BusStopException())

        val url = "https://businfo.daegu.go.kr:8095/dbms_web_api/realtime/arr2/$busStopID"
        val header = mapOf("Accept" to "application/json", "Accept-Language" to "ko")

        // Failures come back in response.exception rather than being thrown, so the checks below
        // must run before the body is used.
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, header, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        // A response with neither an error nor a body becomes ResponseStringIsNullException, so
        // from here on at least one of body or exception is set.
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Convert the response string into a JsonObject
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (responseString != null) {
                try {
                    // toJsonObjectOrNull yields null for text that is not a JSON object; that case
                    // records JSONException and falls through to the final line of the block.
                    responseString.toJsonObjectOrNull()?.let {
                        return@run HTTPRequestUtility.Response(value = it)
                    }
                    exception = JSONException()
                } catch (e: Exception) {
                    // An exception thrown while parsing is returned as it is, replacing any
                    // earlier value of exception.
                    return@run HTTPRequestUtility.Response(exception = e)
                }
            }
            // Every path that reaches here has already set exception, so the UnknownHTTPException
            // fallback only gives the call a non-null argument.
            HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
        }
        jsonResponse.exception?.let { return Result<Routes>(it) }
        // exception is null only on the branch that set value, so the assertion cannot fail here.
        val jsonObject = jsonResponse.value!!

        // These local helpers catch Gson's cast exceptions and return null, so a missing or
        // wrongly typed field leaves the model property unset instead of aborting the whole parse.
        fun JsonElement.getElement(key: String) = try {
            asJsonObject.get(key)
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getString() = try {
            this?.asString
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getInt() = try {
            this?.asInt
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getJsonObject() = try {
            this?.asJsonObject
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getJsonArray() = try {
            this?.asJsonArray
        } catch (e: Exception) {
            null
        }

        // Each element of body.list becomes one Route; if body or list is missing or of the wrong
        // type, orEmpty yields an empty Routes instead of an error.
        return Result(
            Routes(
                jsonObject.getElement("body")
                    .getJsonObject()
                    ?.getElement("list")
                    .getJsonArray()
                    ?.map { it.asJsonObject }
                    ?.map { jsonObject ->

                        Route().apply {
                            area = Area.DAEGU
                            name = jsonObject.getElement("routeNo").getString()

                            // Each arrList entry adds one ArrivalInfo, and routeID is reassigned
                            // per entry, so the last entry's routeId is the one the Route keeps.
                            jsonObject.getElement("arrList")
                                .getJsonArray()
                                ?.map { it.asJsonObject }
                                ?.forEach { jsonObject ->
                                    routeID = jsonObject.getElement("routeId").getString()

                                    jsonObject.getElement("moveDir").getString()?.let {
                                        addMeta("moveDir", it)
                                    }

                                    arrivalInfos.add(Route.ArrivalInfo().apply {
                                        direction = jsonObject.getElement("routeNote").getString()
                                            ?.let { direction ->
                                                if (direction.endsWith("방면")) {
                                                    // Drops the two-character suffix "방면", for example
                                                    // "동대구역방면" becomes "동대구역"; a note without that
                                                    // suffix is kept whole.
                                                    direction.substring(0, direction.length - 2)
                                                } else {
                                                    direction
                                                }
                                            }
                                        // The value "운행종료" sets the end flag instead of naming a
                                        // current stop; any other name becomes a stop with only
                                        // area and name filled.
                                        jsonObject.getElement("bsNm").getString()?.let { bsNm ->
                                            when (bsNm) {
                                                "운행종료" ->
                                                    end = true
                                                else ->
                                                    currentBusStop = BusStop().apply {
                                                        area = Area.DAEGU
                                                        name = bsNm
                                                    }
                                            }
                                        }

                                        // The raw arrState text is handed to the ArrivalInfo's own
                                        // parse method; a missing field skips the call.
                                        jsonObject.getElement("arrState").getString()
                                            ?.let { parse(it) }

                                        // 9999 marks a bus starting from the first stop
                                        jsonObject.getElement("bsGap").getInt()?.let {
                                            if (it == 9999) {
                                                startedFromFirst = true
                                            } else {
                                                // Any value other than 9999 is taken as the number
                                                // of stops still to go, for example 3 sets
                                                // estimatedBusStopCount to 3.
                                                estimatedBusStopCount = it
                                            }
                                        }

                                        jsonObject.getElement("vhcNo2").getString()
                                            ?.let {
                                                busNumber = it
                                            }

                                        // True only when busTCd2 is exactly "D"; a missing or
                                        // different code gives false.
                                        lowBus =
                                            jsonObject.getElement("busTCd2").getString() == "D"
                                    })
                                }
                        }
                    }.orEmpty()
                    .toMutableList()
            )
        )
    }
    /**
     * Routes from loadRoutesOf already carry their arrival lists, so the per-stop arrival request
     * reuses it unchanged.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = loadRoutesOf(busStop)
    override fun loadArrivalInfosOf(
        busStop: BusStop,
        route: Route
    ): Result<List<Route.ArrivalInfo>> {
        // Arrivals for one route at one stop are not offered here; callers get a failed Result
        // carrying NotSupportedException.
        return Result<List<Route.ArrivalInfo>>(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A route without routeID fails with RouteException and makes no request.
        val routeID = route.routeID ?: return Result<BusStops>(RouteException())

        val url = "https://businfo.daegu.go.kr:8095/dbms_web_api/bs/route?routeId=$routeID"
        val header = mapOf("Accept" to "application/json", "Accept-Language" to "ko")

        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, header, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Convert the response string into a JsonObject
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let {
                        return@run HTTPRequestUtility.Response(value = it)
                    }
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response(exception = e)
                }
            }
            HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
        }
        jsonResponse.exception?.let { return Result<BusStops>(it) }

        // Stops are split by direction while reading so that the returned list can hold the
        // forward direction first and the "0" direction after it.
        val forwardBusStops = mutableListOf<BusStop>()
        val backwardBusStops = mutableListOf<BusStop>()
        val jsonObject = jsonResponse.value!!

        fun JsonElement.getElement(key: String) = try {
            asJsonObject.get(key)
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getString() = try {
            this?.asString
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getDouble() = try {
            this?.asDouble
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getInt() = try {
            this?.asInt
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getJsonArray() = try {
            this?.asJsonArray
        } catch (e: Exception) {
            null
        }

        jsonObject.getElement("body")
            .getJsonArray()
            ?.map { it.asJsonObject }
            ?.forEach { jsonObject ->
                val busStop = BusStop().apply {
                    area = Area.DAEGU
                    busStopID =
                        jsonObject.getElement("bsId").getString()
                    shortBusStopID =
                        jsonObject.getElement("wincId").getString()
                    // A numeric wincId equal to zero, such as "0" or "000", is cleared to null;
                    // non-numeric values are kept as they are.
                    shortBusStopID?.toIntOrNull()?.let {
                        if (it == 0) {
                            shortBusStopID = null
                        }
                    }
                    name = jsonObject.getElement("bsNm").getString()
                    latitude = jsonObject.getElement("lat").getDouble()
                    longitude = jsonObject.getElement("lng").getDouble()
                    // seq is kept only as meta; list order comes from the response order and
                    // direction, not from this value.
                    jsonObject.getElement("seq").getInt()
                        ?.let { addMeta("seq", it) }
                }

                // Stops with moveDir "0" are placed after the others; stops without moveDir are left out
                jsonObject.getElement("moveDir").getString()?.let {
                    // moveDir is stored as meta because loadArrivalInfosOf matches bus positions
                    // against it.
                    busStop.addMeta("moveDir", it)
                    when (it) {
                        "1" -> forwardBusStops.add(busStop)
                        "0" -> backwardBusStops.add(busStop)
                        else -> forwardBusStops.add(busStop)
                    }
                }
            }

        // For stops A(moveDir 1), B(0), C(2) in response order, the result is A, C, B.
        val result = mutableListOf<BusStop>()
        result.addAll(forwardBusStops)
        result.addAll(backwardBusStops)
        return Result(BusStops(result))
    }
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // The route ID is needed for the position URL; without it the call fails before loading
        // any stops.
        val routeID = route.routeID ?: return Result<BusStops>(RouteException())

        // Cached stops are tried first; if loadBusStopsOf then fails, its own exception is dropped
        // and NoLoadedBusStopsException is returned instead.
        val busStops = DataProvider.context.loadCachedBusStopsOf(route)
            ?: loadBusStopsOf(route).value?.list
            ?: return Result<BusStops>(NoLoadedBusStopsException())

        // This endpoint lists the buses now on the route, each tied to the stop given by bsId and
        // a moveDir.
        val url = "https://businfo.daegu.go.kr:8095/dbms_web_api/bs/position?routeId=$routeID"
        val header = mapOf("Accept" to "application/json", "Accept-Language" to "ko")

        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, header, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Convert the response string into a JsonObject
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let {
                        return@run HTTPRequestUtility.Response(value = it)
                    }
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response(exception = e)
                }
            }
            HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
        }
        jsonResponse.exception?.let { return Result<BusStops>(it) }
        val jsonObject = jsonResponse.value!!

        fun JsonElement.getElement(key: String) = try {
            asJsonObject.get(key)
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getString() = try {
            this?.asString
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getInt() = try {
            this?.asInt
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getJsonArray() = try {
            this?.asJsonArray
        } catch (e: Exception) {
            null
        }

        jsonObject.getElement("body")
            .getJsonArray()
            ?.map { it.asJsonObject }
            ?.forEach { jsonObject ->
            val arrivalInfo = BusStop.ArrivalInfo().apply {
                // Every position entry is reported as a bus that has arrived at the stop given by
                // bsId.
                state = BusStop.ArrivalInfo.State.arrived

                jsonObject.getElement("vhcNo").getString()
                    .let { busNumber = it }
                lowBus = jsonObject.getElement("busTCd2").getString() == "D"

                // arTime is a number like HHMM or HHMMSS, with the leading zero dropped
                jsonObject.getElement("arTime").getInt()?.toString()?.let { arTime ->
                    when (arTime.length) {
                        // Examples: 905 gives "09:05", 1430 gives "14:30", 93015 gives "09:30:15"
                        // and 143015 gives "14:30:15"; any other length yields null and nothing is
                        // appended.
                        3 -> "0${arTime.substring(0, 1)}:${arTime.substring(1, 3)}"
                        4 -> "${arTime.substring(0, 2)}:${arTime.substring(2, 4)}"
                        5 -> "0${arTime.substring(0, 1)}:${arTime.substring(1, 3)}:${
                            arTime.substring(
                                3,
                                5
                            )
                        }"
                        6 -> "${arTime.substring(0, 2)}:${arTime.substring(2, 4)}:${
                            arTime.substring(
                                4,
                                6
                            )
                        }"
                        else -> null
                    }.let {
                        // When the check passes, the time is added in parentheses, for example
                        // "(09:05)", as an extra display component.
                        if (String.isNotEmpty(it)) {
                            additionalComponents.add("(${it!!})")
                        }
                    }
                }
            }

            val direction = jsonObject.getElement("moveDir").getString()
            val busStopID = jsonObject.getElement("bsId").getString()
            // The same ArrivalInfo object is added to every stop that matches both direction and
            // bsId, not to a copy.
            for (busStop in busStops) {
                // The loop ends at the first stop that has no meta, so stops after it get no
                // arrival info from this bus.
                val busStopMetaMoveDir = (busStop.meta ?: break)
                    .getElement("moveDir").getString()
                // The direction match depends on the "moveDir" meta written by loadBusStopsOf;
                // stops without that key never match.
                if (busStopMetaMoveDir == direction && busStop.busStopID == busStopID) {
                    busStop.arrivalInfos.add(arrivalInfo)
                }
            }
        }

        // The list is new, but the BusStop objects inside are the ones loaded above, with the
        // arrivals added to them in place.
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Without routeID the call fails with RouteException before any request.
        val routeID = route.routeID ?: return Result<List<InfoElement>>(RouteException())

        val url = "https://businfo.daegu.go.kr:8095/dbms_web_api/route/info?routeId=$routeID"
        val header = mapOf("Accept" to "application/json", "Accept-Language" to "ko")

        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, header, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }
        // Convert the response string into a JsonObject
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let {
                        return@run HTTPRequestUtility.Response(value = it)
                    }
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response(exception = e)
                }
            }
            HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
        }
        jsonResponse.exception?.let { return Result<List<InfoElement>>(it) }
        val jsonObject = jsonResponse.value!!

        fun JsonElement.getElement(key: String) = try {
            asJsonObject.get(key)
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getString() = try {
            this?.asString
        } catch (e: Exception) {
            null
        }

        fun JsonElement?.getJsonObject() = try {
            this?.asJsonObject
        } catch (e: Exception) {
            null
        }

        // A missing or non-object body fails with the koreabus JSONException, a different class
        // from the utility JSONException used during parsing.
        return jsonObject.getElement("body")
            .getJsonObject()?.let { jsonObject ->
                val result = mutableListOf<InfoElement>()

                val from = jsonObject.getElement("stNm").getString()
                val to = jsonObject.getElement("edNm").getString()
                // The section element is always added first, even when stNm or edNm is missing and
                // from or to is null.
                result.add(
                    SectionElement(
                        from,
                        to
                    )
                )

                // avgTm is a comma-separated list, and each piece is parsed into its own
                // IntervalElement; for example, two pieces give two elements, in order.
                jsonObject.getElement("avgTm").getString()
                    ?.split(",")
                    ?.forEach {
                        result.add(IntervalElement().parse(it))
                    }

                // Uses let rather than ?.let, so a CompanyElement is added even when comNm is
                // missing, with a null name.
                jsonObject.getElement("comNm").getString()
                    .let { result.add(CompanyElement(it)) }

                Result<List<InfoElement>>(result)
            } ?: Result<List<InfoElement>>(net.velrotor.kotlin.koreabus.JSONException())
    }

    /**
     * Arrival info can be loaded per route as bus stops, through loadArrivalInfosOf(route).
     */
    override fun isBusStopsArrivalInfosAvailable() = true
    /**
     * Stops from loadBusStopsOf come without arrival info; arrivals are attached only by the
     * position request.
     */
    override fun isBusStopsContainsArrivalInfos() = false
    /**
     * Routes from loadRoutesOf already hold their arrival lists, which is why
     * loadArrivalInfosOf(busStop) simply delegates to it.
     */
    override fun isRoutesContainsArrivalInfos() = true
}
