/*
 * Fetches Seoul bus data from the m.bus.go.kr mobile endpoints and maps it into the library's
 * Route, BusStop and InfoElement models. Each loader makes a synchronous GET, passes the response
 * string through toJsonObjectResponse, returns any error as Result(exception), and otherwise reads
 * the "resultList" array. The arrival-info overloads reuse loadRoutesOf and loadBusStopsOf,
 * because those responses already carry arrival data; the three capability methods returning true
 * tell callers this. urlExtension is the only state, and all three endpoint URLs read it.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.padStartIfOverZero
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toJsonObjectOrNull

@Suppress("NAME_SHADOWING")
internal class SeoulDataProvider : DataProvider {
    /**
     * Suffix placed after the endpoint name in every request URL, e.g. getStationByUid.bms.
     */
    private var urlExtension = "bms"

    /**
     * The station response already holds each route's arrival messages, so the routes list doubles
     * as the arrival list.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    /**
     * Arrivals of a single route at a stop cannot be requested here, so callers get
     * NotSupportedException wrapped in the Result.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Zero-padding to five characters turns "1234" into "01234"; padStart never truncates, so
        // longer ids are sent unchanged.
        var busStopId = busStop.shortBusStopID ?: return Result(BusStopException())
        busStopId = busStopId.padStart(5, '0')

        val url = "http://m.bus.go.kr/mBus/bus/getStationByUid.$urlExtension?arsId=$busStopId"
        val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val jsonObject = toJsonObjectResponse(response)
        val exception = jsonObject.exception
        if (exception != null) {
            return Result(exception)
        }

        val routes = Routes()

        // toJsonObjectResponse returns a null value only together with an exception, so the value
        // is present once the check above passes. A missing or non-array resultList yields an
        // empty Routes.
        val resultListJsonArray = jsonObject.value!!.jsonArrayOrNull("resultList")

        if (resultListJsonArray != null) {
            for (c in resultListJsonArray) {
                val data = c.asJsonObject
                val routeId = data.stringOrNull("busRouteId")
                val routeName = data.stringOrNull("rtNm")
                val routeTypeCode: String? = data.stringOrNull("routeType") // 노선 유형
                val routeDirection = data.stringOrNull("adirection") // 방향

                val route = Route()
                route.area = Area.SEOUL
                route.routeID = routeId
                route.name = routeName

                // A missing or non-numeric routeType looks up key -1; "3" looks up key 3.
                route.type = StaticValue.seoulRouteTypeCodeMap[routeTypeCode?.toIntOrNull() ?: -1]
                route.direction = routeDirection

                // Warns only when a code was actually sent but has no entry in the map. A missing
                // code stays silent.
                if (routeTypeCode?.isNotEmpty() == true && route.type == null) {
                    DataObject.log.w("unknown seoul route type code=${routeTypeCode}, route=$route")
                }

                val sectOrd1 = data.stringOrNull("sectOrd1") // 구간순번 (첫번째 버스)
                val sectOrd2 = data.stringOrNull("sectOrd2") // 구간순번 (두번째 버스)
                val traTime1 = data.stringOrNull("traTime1") // 초단위 시간 (첫번째 버스)
                val traTime2 = data.stringOrNull("traTime2") // 초단위 시간 (두번째 버스)
                val staOrd = data.stringOrNull("staOrd") // 정류장순번. staOrd - sectOrd 를 하면 남은정류장 수
                val traInfo1 = data.stringOrNull("arrmsg1") // 첫번째 버스 도착예정 정보
                val traInfo2 = data.stringOrNull("arrmsg2") // 두번째 버스 도착예정 정보

                // The message text wins when present. Otherwise all three numbers must parse:
                // traTime 180, staOrd 12 and sectOrd 9 give 180 seconds and 3 stops to go. If any
                // of them fails to parse, the lambda returns null.
                val parse: ((arrMsg: String?, trTime: String?, sectOrd: String?)->Route.ArrivalInfo?) = { arrMsg: String?, trTime: String?, sectOrd: String? ->
                    var ret: Route.ArrivalInfo? = null

                    // 도착 메시지가 없으면 시간/순번 데이터로 도착 정보를 만든다
                    if (String.isNotEmpty(arrMsg)) {
                        ret = Route.ArrivalInfo.parse(arrMsg!!)
                    } else {
                        trTime?.toIntOrNull()?.let { seconds ->
                            staOrd?.toIntOrNull()?.let { staOrd ->
                                sectOrd?.toIntOrNull()?.let { sectOrd ->
                                    ret = Route.ArrivalInfo()
                                    ret?.let {
                                        it.estimatedSeconds = seconds
                                        it.estimatedBusStopCount = staOrd - sectOrd
                                    }
                                }
                            }
                        }
                    }

                    ret
                }

                // The first bus is added before the second, and null results are skipped.
                // arrivalInfos therefore ends up with zero, one or two entries in that order.
                parse(traInfo1, traTime1, sectOrd1)?.let {
                    route.arrivalInfos.add(it)
                }

                parse(traInfo2, traTime2, sectOrd2)?.let {
                    route.arrivalInfos.add(it)
                }

                routes.add(route)
            }
        }
        return Result(routes)
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Without a routeID no request is made. Each resultList entry becomes one stop on the
        // route, together with the vehicles the response lists there.
        val routeId = route.routeID ?: return Result(RouteException())
        val busStops = BusStops()

        val url = "http://m.bus.go.kr/mBus/bus/getRouteAndPos.$urlExtension?busRouteId=$routeId"
        val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val jsonObject = toJsonObjectResponse(response)
        val exception = jsonObject.exception
        if (exception != null) {
            return Result(exception)
        }

        val resultListJsonArray = jsonObject.value!!.jsonArrayOrNull("resultList")

        if (resultListJsonArray != null) {
            for (c in resultListJsonArray) {
                val data = c.asJsonObject
                val busStopId = data.stringOrNull("station")
                val busStopShortId = data.stringOrNull("stationNo") // 정류장 고유번호
                val busStopName = data.stringOrNull("stationNm") // 정류장명
                val longitude = data.stringOrNull("gpsX")?.toDoubleOrNull() // 경도
                val latitude = data.stringOrNull("gpsY")?.toDoubleOrNull() // 위도
                val routeTypeCode = data.stringOrNull("routeType")?.toIntOrNull() // 노선 유형
                val vehicles = data.jsonArrayOrNull("vehList") // 노선을 운행하고 있는 차량들

                val busStop = BusStop()
                busStop.area = Area.SEOUL
                busStop.busStopID = busStopId
                // Parsing to Int first means a non-numeric stationNo leaves shortBusStopID null.
                // The result is padded the same way loadRoutesOf pads ids before sending them.
                busStop.shortBusStopID = busStopShortId?.toIntOrNull()?.padStartIfOverZero(5, '0')
                busStop.name = busStopName
                busStop.longitude = longitude
                busStop.latitude = latitude

                vehicles?.let {
                    for (g in vehicles) {
                        val vehicle = g.asJsonObject
                        val busType = vehicle.stringOrNull("busType")?.toIntOrNull() // 버스 종류
                        val busPlateNum = vehicle.stringOrNull("plainNo") // 버스 번호판
                        val full = vehicle.stringOrNull("isFullFlag")?.toIntOrNull() // 만차 여부

                        // 저상버스 여부는 노선 유형과 버스 종류로 판단
                        val isLowBus = if (routeTypeCode == 2 || routeTypeCode == 3 || routeTypeCode == 4) {
                            // For route types 2, 3 and 4, only busType 1 counts as low-floor. For
                            // types 1, 6, 7 and 8, busType 6 or 7 counts. Every other or missing
                            // route type gives false, so routeType 1 with busType 1 is not
                            // low-floor.
                            busType == 1
                        } else {
                            (routeTypeCode == 1 || routeTypeCode == 6 || routeTypeCode == 7 || routeTypeCode == 8) &&
                                    (busType == 6 || busType == 7)
                        }

                        val arrivalInfo = BusStop.ArrivalInfo()
                        // Every vehicle in this stop's vehList is recorded with the arrived state
                        // at this stop.
                        arrivalInfo.state = BusStop.ArrivalInfo.State.arrived
                        arrivalInfo.lowBus = isLowBus
                        arrivalInfo.busNumber = busPlateNum
                        // Congestion is set only when isFullFlag parses to exactly 1; otherwise it
                        // keeps its default.
                        if (full == 1) {
                            arrivalInfo.congestion = "만차"
                        }

                        busStop.arrivalInfos.add(arrivalInfo)
                    }
                }

                busStops.add(busStop)
            }
        }
        return Result(busStops)
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Bus stops from loadBusStopsOf already carry vehicle arrival infos, so they are returned
        // as-is.
        return loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Only the first resultList entry is read. A missing or empty list returns the koreabus
        // JSONException, which is a different class from the utility JSONException imported above.
        // Elements are added in this order: the section, then intervals, then times, then the
        // company.
        val routeId = route.routeID ?: return Result(RouteException())

        val url = "http://m.bus.go.kr/mBus/bus/getRouteInfo.$urlExtension?busRouteId=$routeId"

        val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val jsonObject = toJsonObjectResponse(response)
        val exception = jsonObject.exception
        if (exception != null) {
            return Result(exception)
        }

        val resultListJsonArray = jsonObject.value!!.jsonArrayOrNull("resultList")

        val j = resultListJsonArray?.firstOrNull()?.asJsonObject
            ?: return Result(net.velrotor.kotlin.koreabus.JSONException())
        val elements = mutableListOf<InfoElement>()

        val startStationName = j.stringOrNull("stStationNm") // 기점 (출발점) 정류장 명칭
        val endStationName = j.stringOrNull("edStationNm") // 종점 (종착점) 정류장 명칭

        elements.add(SectionElement(startStationName, endStationName))

        // 배차 간격
        j.stringOrNull("term_all")?.split(',')?.map { it.trim() }?.forEach {
            // Each comma-separated piece is split around its first bracket: for "A(B)", t is B and
            // numberString is A. Pieces with no bracketed condition add no IntervalElement.
            val t = it.substringsInBracket("(", ")").firstOrNull()
            val numberString = it.substringBefore("(")

            if (String.isNotEmpty(t)) {
                val interval = numberString.parseToMilliseconds()
                val durationType = DayCondition.parse(t!!)
                elements.add(IntervalElement(interval, condition = durationType))
            }
        }

        // 운행 시간
        j.stringOrNull("tm_all")?.split(',')?.map { it.trim() }?.forEach {
            // Same split as the intervals above. The bracket text becomes the DayCondition, and
            // the text before it is handed to parseStartEndTime. Pieces without a bracket are
            // skipped.
            val durationType = it.substringsInBracket("(", ")").firstOrNull()
            val timeString = it.substringBefore("(")

            if (String.isNotEmpty(durationType)) {
                elements.add(
                    TimeElement(condition = DayCondition.parse(durationType!!)).parseStartEndTime(timeString)
                )
            }
        }

        // A CompanyElement is appended only when corpNm is present and readable as a string.
        j.stringOrNull("corpNm")?.let {
            elements.add(CompanyElement().parse(it))
        }

        return Result(elements)
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        // This agrees with loadRoutesOf, which fills arrivalInfos from arrmsg or from the time and
        // order fields.
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    // 응답 문자열을 JsonObject 로 변환한다
    private fun toJsonObjectResponse(response: HTTPRequestUtility.Response<String>): HTTPRequestUtility.Response<JsonObject> {
        // If the string parses, a successful response is returned even when the input also carried
        // an exception. A parse that returns null becomes the utility JSONException, replacing any
        // earlier exception. A parse that throws returns that exception. No value and no exception
        // becomes ResponseStringIsNullException.
        val value = response.value
        var exception = response.exception
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        if (value != null) {
            try {
                val jsonObject = value.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject)
                }
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(null, e)
            }
        }
        return HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
    }

    // 값이 없거나 문자열로 읽을 수 없으면 null
    private fun JsonObject.stringOrNull(key: String): String? {
        // A Gson object or array value that cannot be read as a single string throws from
        // asString, and the catch turns that into null.
        val element = this[key] ?: return null
        return try {
            element.asString
        } catch (e: Exception) {
            null
        }
    }

    // 값이 없거나 배열이 아니면 null
    private fun JsonObject.jsonArrayOrNull(key: String): JsonArray? {
        // Any value that is not an array makes asJsonArray throw, and the catch turns that into
        // null, so callers only check for null.
        val element = this[key] ?: return null
        return try {
            element.asJsonArray
        } catch (e: Exception) {
            null
        }
    }
}
