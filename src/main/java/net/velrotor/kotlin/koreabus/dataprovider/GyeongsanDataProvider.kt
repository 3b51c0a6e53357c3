/*
 * Fetches bus data for the Gyeongsan area by POSTing form parameters to a web service and mapping
 * the JSON replies into Route, BusStop and info element models. Each loader sends a synchronous
 * request, treats a null body with no reported error as ResponseStringIsNullException, and passes
 * body and error through parseResponse, so request and parse failures come back as a Result
 * holding the exception. Routes are built first and arrival entries are then attached by route
 * name; stops are built per direction and bus positions are then attached by node order and stop
 * ID. The arrival-info overloads reuse the route and stop loaders.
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
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.LengthElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.replaceHtmlSpecialChars
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GyeongsanDataProvider : DataProvider {

    // Casts the element to T, or null when it is absent or cannot be read as T.
    inline fun <reified T : Any> JsonElement?.asOrNull(): T? {
        if (this == null) return null
        return try {
            // The when dispatches on the reified class, so any T outside this list yields null; an
            // element of the wrong shape, such as an object read as Int, makes the Gson getter
            // throw, and the catch below turns that into null.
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
        } catch (e: Exception) {
            null
        }
    }

    // Parses the response body as a JSON object, keeping the request error when there is no body.
    private fun parseResponse(responseString: String?, exception: Exception?): HTTPRequestUtility.Response<JsonObject> {
        if (responseString != null) {
            try {
                val json = responseString.toJsonObjectOrNull()
                if (json != null) return HTTPRequestUtility.Response(json)
                // A body that is present but not a JSON object replaces any request error with
                // JSONException.
                return HTTPRequestUtility.Response(exception = JSONException())
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        // Without a body the request's own error is kept, and UnknownHTTPException is used only
        // when there was none.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    /**
     * All three capability flags report true; the arrival-info loaders below delegate to the route
     * and stop loaders.
     */
    override fun isBusStopsArrivalInfosAvailable() = true

    override fun isBusStopsContainsArrivalInfos() = true

    override fun isRoutesContainsArrivalInfos() = true

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Without a stop ID no request is made and the call fails with BusStopException.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val params = mapOf(
                "type" to "busstation",
                "value1" to busStopID,
                "value2" to (busStop.name ?: "")
        )
        val responseStringPair = HTTPRequestUtility.getInstance().requestSync(
                            "http://its.gbgs.go.kr/bus/getBusLineList/", "POST", params, null, null, "utf-8", true)
        var exception: Exception? = responseStringPair.exception
        val responseString = responseStringPair.value
        // Marking a missing body here keeps parseResponse from falling back to the less specific
        // UnknownHTTPException.
        if (exception == null && responseString == null) exception = ResponseStringIsNullException()

        val response = parseResponse(responseString, exception)
        response.exception?.let { return Result(it) }
        // A missing or non-object result leaves routesJson null, which yields an empty Routes
        // rather than an error.
        val routesJson: JsonObject? = response.value!!["result"].asOrNull<JsonObject>()

        val routes: MutableList<Route> = routesJson?.get("busLineList").asOrNull<JsonArray>()?.map {
            val routeJson = it.asJsonObject
            val type = routeJson["BUSLINEKINDCD"].asOrNull<String>()
            val name = routeJson["BUSLINENO"].asOrNull<String>()?.replaceHtmlSpecialChars()
            val routeID = routeJson["BUSLINEID"].asOrNull<String>() // 버스 노선 ID
            var direction = routeJson["BUSLINESIDE"].asOrNull<String>() ?: "" // 방면
            // A direction sent as the literal text "null" is normalized to empty, like a missing
            // field.
            if (direction == "null") direction = ""
            val route = Route().also {
                it.area = Area.GYEONGSAN
                it.routeID = routeID
                it.name = name
                it.direction = direction
                // A missing kind code is looked up under the empty key rather than skipped.
                it.type = StaticValue.gyeongsanRouteTyepCodeMap[type ?: ""]
            }
            route
        }?.toMutableList() ?: mutableListOf<Route>()

        routesJson?.get("busArriveList").asOrNull<JsonArray>()?.forEach {
            val arrivalInfoJson = it.asJsonObject
            var routeName: String? = arrivalInfoJson["BUSLINENO"].asOrNull<String>()
            val estimatedArrivalTimeString: String? = arrivalInfoJson["TIMEGAP"].asOrNull<String>()
            val currentBusStopName = arrivalInfoJson["NOWBUSSTOPNAME"].asOrNull<String>()

            // Arrival entries without a route number cannot be matched to a route and are skipped.
            if (routeName == null ||
                    routeName!!.length <= 0) return@forEach

            routeName = routeName!!.replaceHtmlSpecialChars()

            // The low-floor marker is stripped and the name trimmed so it can match the plain
            // route number, e.g. "100(저상)" becomes "100" with lowBus true.
            val isLowBus: Boolean = if (routeName!!.contains("(저상)")) {
                routeName = routeName!!.replace("(저상)", "").trim()
                true
            } else
                false

            val arrivalInforForRoute = Route.ArrivalInfo().also {
                it.lowBus = isLowBus
                it.currentBusStop = BusStop().also {
                    it.area = Area.GYEONGSAN
                    it.name = currentBusStopName
                }
                // "전" marks an imminent arrival; only values ending in "분" are parsed, and any
                // other text leaves the time unset.
                when (estimatedArrivalTimeString) {
                    "전" -> it.willArriveSoon = true
                    else -> {
                        if (estimatedArrivalTimeString?.endsWith("분") == true) {
                            val result = estimatedArrivalTimeString.parseToMilliseconds()
                            if (result != null) {
                                // Milliseconds become whole seconds, e.g. a parse result of 300000
                                // gives 300.
                                it.estimatedSeconds = result.toInt() / 1000
                            }
                        }
                    }
                }
            }

            // The same ArrivalInfo instance is added to every route with that name, so routes
            // sharing a number share one object.
            val route = routes.filter { it.name == routeName }.onEach { it.arrivalInfos.add(arrivalInforForRoute) }

            // When no listed route matches, a route with only area and name is appended so the
            // arrival is not lost.
            if (route.isEmpty()) {
                Route().apply {
                    area = Area.GYEONGSAN
                    name = routeName
                }.also {
                    it.arrivalInfos.add(arrivalInforForRoute)
                    routes.add(it)
                }
            }
        }
        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // The route list already carries arrival entries, so this is the same request.
        return this.loadRoutesOf(busStop)
    }

    /**
     * Arrivals for a single route at a single stop are not offered by this provider.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(
                NotSupportedException()
        )
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Without a route ID no request is made and the call fails with RouteException.
        val routeID: String = route.routeID ?: return Result(RouteException())
        val params = mapOf(
                "BUSLINEID" to routeID
        )
        val responseStringPair = HTTPRequestUtility.getInstance().requestSync("http://its.gbgs.go.kr/bus/getBusLineNodeList", "POST", params, null, null, "utf-8", true)
        var exception: Exception? = responseStringPair.exception
        val responseString = responseStringPair.value
        if (exception == null && responseString == null) exception = ResponseStringIsNullException()

        val response = parseResponse(responseString, exception)
        response.exception?.let { return Result(it) }
        // Unlike loadRoutesOf, a missing result object here is reported as JSONException.
        val busStopsJson: JsonObject? = response.value!!["result"].asOrNull<JsonObject>()
                ?: return Result(JSONException())

        val toList: (JsonElement?) -> List<JsonElement> = { it: JsonElement? ->
            it.asOrNull<JsonArray>()?.toList() ?: emptyList<JsonElement>()
        }

        // Forward stops come first and reverse stops second; busPositionList uses the same order,
        // so the index in the loop below pairs each direction's positions with its own stops.
        val stopListDown: List<JsonElement> = toList(busStopsJson!!["forwardStation"])
        val stopListUp: List<JsonElement> = toList(busStopsJson["reverseStation"])

        val busPositionList: List<List<JsonElement>> = listOf(
                toList(busStopsJson["forwardPosition"]),
                toList(busStopsJson["reversePosition"])
        )

        val busStops: MutableList<MutableList<BusStop>> = mutableListOf<MutableList<BusStop>>()
        for (list in listOf(stopListDown, stopListUp)) {
            val busStopList = list.map {
                val busStopJson = it.asJsonObject
                BusStop().apply {
                    area = Area.GYEONGSAN
                    busStopID = busStopJson["BUSSTOPID"].asOrNull<String>()
                    // The short ID is filled with the same BUSSTOPID value.
                    shortBusStopID = busStopJson["BUSSTOPID"].asOrNull<String>()
                    name = busStopJson["BUSSTOPNAME"].asOrNull<String>()
                    // The node order is kept as metadata so bus positions can be matched to a stop
                    // later.
                    busStopJson["NODEORDER"].asOrNull<Long>()?.also { addMeta("NODEORDER", it) }
                }
            }.toMutableList()
            busStops.add(busStopList)
        }

        for ((index, busPositionListForDirection) in busPositionList.withIndex()) {
            for (busPosition in busPositionListForDirection) {
                val busPositionJson = busPosition.asJsonObject
                val nodeOrder = busPositionJson["NODER"].asOrNull<Long>()
                val busNumber: String? = busPositionJson["CARNO"].asOrNull<String>()
                val busType: String? = busPositionJson["BUSTYPE"].asOrNull<String>()
                val currentBusStopID = busPositionJson["BUSSTOPID"].asOrNull<String>()

                // Bus type "D" is treated as low-floor; any other value, including null, is not.
                val isLowBus = (busType == "D")
                val arrivalInforForBusStop = BusStop.ArrivalInfo().also {
                    it.busNumber = busNumber
                    it.lowBus = isLowBus
                }
                // A position is attached only to stops in its own direction whose node order and
                // stop ID both match; a position matching no stop is dropped, and one missing both
                // fields matches stops that also lack both.
                busStops[index]
                    .filter {
                        it.meta?.get("NODEORDER").asOrNull<Long>() == nodeOrder &&
                                it.busStopID == currentBusStopID }
                    .forEach { it.arrivalInfos.add(arrivalInforForBusStop) }
            }
        }

        // Directions are flattened into one list, forward stops first and reverse stops after
        // them.
        return Result(BusStops(busStops.flatten().toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return this.loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())
        val params = mapOf("p_BusLineID" to routeID)
        val responseStringPair = HTTPRequestUtility.getInstance().requestSync("http://its.gbgs.go.kr/bus/getBusLineInfo", "POST", params, null, null, "utf-8", true)
        var exception: Exception? = responseStringPair.exception
        val responseString = responseStringPair.value
        if (exception == null && responseString == null) exception = ResponseStringIsNullException()

        val response = parseResponse(responseString, exception)
        response.exception?.let { return Result(it) }
        // Only the first entry of the result array is used; an empty or missing array returns a
        // Result with neither value nor exception.
        val infoJson: JsonObject = response.value!!["result"].asOrNull<JsonArray>()?.firstOrNull()?.asJsonObject
                ?: return Result(null)

        val routeStartName = infoJson["STARTBUSSTOPNAME"].asOrNull<String>() // 기점
        val routeEndName = infoJson["ENDBUSSTOPNAME"].asOrNull<String>() // 종점
        val routeDirection = infoJson["BUSLINESIDE"].asOrNull<String>() // 방면
        val routeLength = infoJson["BUSLINEDISTANCE"].asOrNull<Double>()
        val info = infoJson["BUSLINEDESC"].asOrNull<String>()
        val list = mutableListOf<InfoElement>().apply {
            // Section and length are always added, even when their values are null.
            add(SectionElement(routeStartName, routeEndName))
            add(LengthElement(routeLength))

            // Direction and description are added only when non-empty, so the list holds two to
            // four elements.
            if (!routeDirection.isNullOrEmpty()) add(TextElement(name = "방면", value = routeDirection))

            if (!info.isNullOrEmpty()) add(TextElement(name = "기타", value = info))
        }
        return Result(list)
    }
}
