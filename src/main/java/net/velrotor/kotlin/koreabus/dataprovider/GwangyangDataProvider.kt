/*
 * Fetches bus routes, stops, live bus positions and route timetables from one city's
 * bus-information web service and maps the JSON into the shared Route and BusStop models. Each
 * loader reads an ID from the model it is given, makes a blocking GET request and turns the reply
 * into a JsonObject through toJsonObjectResponse. It then walks the array at data.result.
 * Transport and parse failures come back inside Result and are not thrown. createRoute saves
 * timing strings in Route.meta, and loadInfoOf reads them back, so loadInfoOf only has data for
 * routes that carry that meta.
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
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class GwangyangDataProvider : DataProvider {

    // region 행선지별 도착 예정 정보

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID fails with BusStopException before any request is made.
        val id = busStop.busStopID ?: return Result(BusStopException())

        val uri = "https://its.gwangyang.go.kr/bus-info/bus-stop-route-list?stopId=${id}"
        val response = HTTPRequestUtility
            .getInstance()
            .requestSync(uri, "GET", null, null, null, "utf-8", true)

        val objectResponse = response.toJsonObjectResponse()
        objectResponse.exception?.let {
            return Result(it)
        }

        val json = objectResponse.value!! // Both of the value and exception can't be null.

        // If data or data.result is missing or of the wrong type, the result is an empty list
        // rather than an error, so the stop simply appears to have no routes.
        val routes = json["data"]?.getAsOrNull<JsonObject>()?.let { data ->
            data["result"]?.getAsOrNull<JsonArray>()?.mapNotNull {
                val routeJson = it.asJsonObject

                val route = createRoute(routeJson)

                // provideCode decides how the provideType text is read: 1 means it is a dispatch
                // time, 2 means the bus is waiting to depart, and any other code, including null,
                // means real-time text.
                val provideCode = routeJson["provideCode"]?.getAsOrNull<Int>()
                val lastStopName = routeJson["lastStopName"]?.getAsOrNull<String>()
                val provideText = routeJson["provideType"]?.getAsOrNull<String>()

                var arrivalInfo: Route.ArrivalInfo? = Route.ArrivalInfo()

                arrivalInfo?.apply {
                    // Only the name from lastStopName is set here; this BusStop has no ID or
                    // coordinates.
                    currentBusStop = BusStop().apply {
                        area = Area.GWANGYANG
                        name = lastStopName
                    }

                    when (provideCode) {
                        // 배차 시간
                        1 -> scheduledTimeToStart = provideText?.toMillisecondsOrNull()
                        // 출발 대기
                        2 -> readyToStart = true
                        // 실시간 정보
                        else -> {
                            // 곧 도착
                            if (provideText?.contains("잠시") == true) {
                                willArriveSoon = true
                            }
                            // ??분 후
                            else {
                                // If toIntOrNullAdvanced yields 5 for the text, estimatedSeconds
                                // becomes 300.
                                provideText?.toIntOrNullAdvanced()?.let {
                                    estimatedSeconds = it * 60
                                }
                            }
                        }
                    }
                }

                // 정보가 없는 경우
                if (provideText?.contains("없음") == true) {
                    // This check runs after the when block, so the info built above is thrown away
                    // and the route is still returned, only without arrival infos.
                    arrivalInfo = null
                }

                // Text ending in "전" is read as a stop count, so "3전" gives whatever
                // toIntOrNullAdvanced makes of "3". Any other text is kept as a 현위치 note. Both are
                // skipped once arrivalInfo is null.
                val rstopText = routeJson["rstop"]?.getAsOrNull<String>()
                rstopText?.trim()?.let {
                    if (it.endsWith("전")) {
                        arrivalInfo?.estimatedBusStopCount = it.substringBefore("전").toIntOrNullAdvanced()
                    }
                    else {
                        arrivalInfo?.additionalComponents?.add("현위치: $it")
                    }
                }

                arrivalInfo?.let { route.arrivalInfos.add(it) }

                // The lambda always returns a route, so mapNotNull drops nothing here.
                route
            }?.toMutableList()
        } ?: arrayListOf()

        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // The stop-route list already carries arrival data, which matches
        // isRoutesContainsArrivalInfos returning true.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrivals for one route at one stop are not offered; callers always get
        // NotSupportedException.
        return Result(NotSupportedException())
    }

    // endregion

    // region 노선별 정류소 정보

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A route without an ID fails with RouteException before any request is made.
        val id = route.routeID ?: return Result(RouteException())

        val uri = "https://its.gwangyang.go.kr/bus-info/bus-route-detail-list?routeId=${id}"
        val response = HTTPRequestUtility
            .getInstance()
            .requestSync(uri, "GET", null, null, null, "utf-8", true)

        val objectResponse = response.toJsonObjectResponse()
        objectResponse.exception?.let {
            return Result(it)
        }

        val json = objectResponse.value!! // Both of the value and exception can't be null.

        // Stops keep the order of the response's result array.
        val stops = json["data"]?.getAsOrNull<JsonObject>()?.let { data ->
            data["result"]?.getAsOrNull<JsonArray>()?.mapNotNull {
                val routeJson = it.asJsonObject

                val stop = createBusStop(routeJson)

                stop
            }?.toMutableList()
        } ?: arrayListOf()

        return Result(BusStops(stops))
    }

    // endregion

    // region 실시간 버스 위치 정보

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val id = route.routeID ?: return Result(RouteException())

        val uri = "https://its.gwangyang.go.kr/bus-info/bus-location-list?routeId=${id}"
        val response = HTTPRequestUtility
            .getInstance()
            .requestSync(uri, "GET", null, null, null, "utf-8", true)

        val objectResponse = response.toJsonObjectResponse()
        objectResponse.exception?.let {
            return Result(it)
        }

        val json = objectResponse.value!! // Both of the value and exception can't be null.

        // Each result entry is one bus position. It becomes a BusStop holding only the stop ID and
        // one arrived ArrivalInfo with the plate number, so two buses at one stop give two entries
        // with the same ID.
        val stops = json["data"]?.getAsOrNull<JsonObject>()?.let { data ->
            data["result"]?.getAsOrNull<JsonArray>()?.map {
                val stopJson = it.asJsonObject

                val stop = BusStop().apply {
                    area = Area.GWANGYANG
                    busStopID = stopJson["stopId"]?.getAsOrNull<Int>()?.toString()
                    arrivalInfos.add(BusStop.ArrivalInfo().apply {
                        state = BusStop.ArrivalInfo.State.arrived
                        busNumber = stopJson["plateNo"]?.getAsOrNull<String>()
                    })
                }

                stop
            }?.toMutableList()
        } ?: arrayListOf()

        return Result(BusStops(stops))
    }

    // endregion

    // region 추가 정보

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without meta returns Result(null) rather than an exception.
        val meta = route.meta ?: return Result(null)

        // These keys are the ones written by createRoute. allocTime is stored there but not read
        // here.
        val startTime = meta["startTime"]?.getAsOrNull<String>()
        val endTime = meta["endTime"]?.getAsOrNull<String>()
        val tallocTime = meta["tallocTime"]?.getAsOrNull<String>()

        // The TimeElement is added even when both times are missing.
        val infos = arrayListOf<InfoElement>()

        // 운행 시간
        infos.add(
            TimeElement(
                startTime?.toMillisecondsOrNull(),
                endTime?.toMillisecondsOrNull()
            )
        )

        // 배차 정보
        tallocTime?.split(",")?.forEach {
            // tallocTime is split on commas, and each piece is parsed into its own CountElement;
            // "a,b" gives two elements.
            infos.add(CountElement().parse(it))
        }

        return Result(infos)
    }

    // endregion

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    /**
     * loadBusStopsOf returns stops without arrival data; live positions come from
     * loadArrivalInfosOf(route).
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    // region 모델 생성

    companion object {

        /**
         * Builds a Route from one result entry: ID, name, end stops and direction text, plus a
         * meta object that loadInfoOf reads later.
         */
        fun createRoute(item: JsonObject) = Route().apply {
            area = Area.GWANGYANG

            routeID = item["routeId"]?.getAsOrNull<Int>()?.toString()

            var routeName = item["routeNm"]?.getAsOrNull<String>()
            name = routeName

            firstBusStopName = item["stStopName"]?.getAsOrNull<String>()

            lastBusStopName = item["edStopName"]?.getAsOrNull<String>()

            // direction 설명에서 노선명 접두어 제거
            // ex) 10    곡동~황소마을
            // to   곡동~황소마을
            val routeDirectionStr = item["routeNm"]?.getAsOrNull<String>()
            var routeDirectionDesc = item["routeExplain"]?.getAsOrNull<String>()
            // With routeNm "10" and routeExplain "10    곡동~황소마을", the prefix is cut. No trim
            // follows, so the leading spaces stay in direction.
            if (routeDirectionStr != null
                && routeDirectionDesc != null
                && routeDirectionDesc.startsWith(routeDirectionStr)
            ) {
                routeDirectionDesc = routeDirectionDesc.substring(routeDirectionStr.length)
            }
            direction = routeDirectionDesc

            // routeDirection: "1" 상행, "2" 하행, "3" 순환
            item["routeDirection"]?.getAsOrNull<String>()?.let {
                // Values other than "1", "2" and "3" leave name as it is.
                when (it) {
                    "1" -> name += "(상행)"
                    "2" -> name += "(하행)"
                    "3" -> name += "(순환)"
                }
            }

            // Only the timing fields that are present are stored, so missing ones read as null in
            // loadInfoOf.
            meta = JsonObject().apply {
                val startTime = item["startTime"]?.getAsOrNull<String>()
                val endTime = item["endTime"]?.getAsOrNull<String>()
                val allocTime = item["allocTime"]?.getAsOrNull<String>()
                val tallocTime = item["tallocTime"]?.getAsOrNull<String>()

                startTime?.let { addProperty("startTime", it) }
                endTime?.let { addProperty("endTime", it) }
                allocTime?.let { addProperty("allocTime", it) }
                tallocTime?.let { addProperty("tallocTime", it) }
            }
        }

        /**
         * Builds a BusStop with ID, short ID, name and coordinates from one result entry.
         */
        fun createBusStop(item: JsonObject) = BusStop().apply {
            area = Area.GWANGYANG

            busStopID = item["stopId"]?.getAsOrNull<Int>()?.toString()
            shortBusStopID = item["serviceId"]?.getAsOrNull<String>()
            name = item["stopName"]?.getAsOrNull<String>()
            latitude = item["lat"]?.getAsOrNull<Double>()
            longitude = item["lng"]?.getAsOrNull<Double>()

            // An empty short ID, "없음" or "0" falls back to busStopID; serviceId "0" with stopId
            // 1234 gives "1234".
            if (String.isEmpty(shortBusStopID) || shortBusStopID == "없음" || shortBusStopID == "0") {
                shortBusStopID = busStopID
            }
        }

    }

    // endregion

}

// 응답 문자열을 JsonObject 로 변환. 실패하면 예외를 담은 응답을 돌려줌.
private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
    val string = value
    var error: Exception? = exception
    // A response with neither a value nor an exception is given ResponseStringIsNullException.
    if (error == null && string == null) {
        error = ResponseStringIsNullException()
    }

    if (string != null) {
        try {
            // A string that parses to no object sets JSONException, while an exception thrown by
            // the parser is returned as it is.
            string.toJsonObjectOrNull()?.let {
                return HTTPRequestUtility.Response(it)
            }
            error = JSONException()
        } catch (e: Exception) {
            return HTTPRequestUtility.Response(exception = e)
        }
    }

    // Every path that reaches this line returns a response carrying an exception and no value.
    return HTTPRequestUtility.Response(exception = error ?: UnknownHTTPException())
}

// JSON 값을 요청한 타입으로 꺼냄. 타입이 맞지 않거나 변환에 실패하면 null.
private inline fun <reified T> JsonElement.getAsOrNull(): T? = try {
    // Types not listed give null. The Gson accessors throw on a mismatched element or unparsable
    // text, and the catch below turns that into null; a primitive "123" still reads as Int 123.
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
