/*
 * Loads route schedules, stop lists with live bus positions and the routes serving a stop from a
 * JSON web service, and maps them into the library's model types. Each network-backed loader
 * builds a URL from host and an ID, calls requestJsonObject, returns any error wrapped in a
 * Result, and then walks the "rows" array (plus "topRows" for stops) through asOrNull, so missing
 * or mistyped fields become nulls instead of exceptions. loadInfoOf makes no request and reads
 * only the route's meta map. The arrival-info overloads for a route or a stop delegate to the stop
 * and route loaders, because those results already carry arrival data.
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
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * Reads a server of the software Cheongju runs; other areas on it give their own host and area.
 */
internal open class CheongjuDataProvider(
    private val host: String = "https://m.dcbis.go.kr",
    private val providerArea: Area = Area.CHEONGJU
): DataProvider {

    // Reads a JSON element as the requested type, or null if it is missing or of another kind
    private inline fun <reified T : Any> JsonElement?.asOrNull(): T? {
        // A null receiver short-circuits, so callers can chain directly onto JsonObject.get, which
        // yields null for an absent key.
        if (this == null) return null
        return try {
            // Matches on the reified class; any type not listed here gives null rather than an
            // error.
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
            // Gson throws when the element is JSON null, of another kind, or text that is not a
            // number (for example "abc" read as Int), and each of these becomes null.
            null
        }
    }

    // Requests the url and parses the response body as a JSON object
    private fun requestJsonObject(url: String): HTTPRequestUtility.Response<JsonObject> {
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val value = response.value
        var exception: Exception? = response.exception
        // A response with neither a body nor an exception gets ResponseStringIsNullException, so
        // the caller still receives a reason.
        if (exception == null && value == null) exception = ResponseStringIsNullException()
        if (value != null) {
            try {
                val jsonObject = value.toJsonObjectOrNull()
                if (jsonObject != null) return HTTPRequestUtility.Response(jsonObject)
                // The body arrived but did not convert to a JSON object, for example when it is a
                // top-level array.
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response<JsonObject>(exception = e)
            }
        }
        return HTTPRequestUtility.Response<JsonObject>(exception = exception ?: UnknownHTTPException())
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without meta cannot be described, so this returns NotSupportedException rather
        // than an empty list.
        val meta = route.meta ?: return Result(NotSupportedException())
        val routeStyle = meta["routeStle"].asOrNull<String>()
        val startTimeFromStartingPoint = meta["weekStart"].asOrNull<String>()
        val endTimeFromStartingPoint = meta["weekEnd"].asOrNull<String>()
        val startTimeFromEndingPoint = meta["downWeekStart"].asOrNull<String>()
        val endTimeFromEndingPoint = meta["downWeekEnd"].asOrNull<String>()
        val minIntervalOfWeekday = meta["weekMumm"].asOrNull<String>()
        val maxIntervalOfWeekday = meta["weekMxmm"].asOrNull<String>()
        val startTimeFromStartingPointAtWeekend = meta["satStart"].asOrNull<String>()
        val endTimeFromStartingPointAtWeekend = meta["satEnd"].asOrNull<String>()
        val startTimeFromEndingPointAtWeekend = meta["downSatStart"].asOrNull<String>()
        val endTimeFromEndingPointAtWeekend = meta["downSatEnd"].asOrNull<String>()
        val minIntervalOfWeekend = meta["satMumm"].asOrNull<String>()
        val maxIntervalOfWeekend = meta["satMxmm"].asOrNull<String>()

        val elements: MutableList<InfoElement> = mutableListOf()

        val startTime = startTimeFromStartingPoint?.toMillisecondsOrNull()
        val endTime = endTimeFromStartingPoint?.toMillisecondsOrNull()
        // Both starting-point time elements are added even when their values are null, so the list
        // always holds at least the two time and two interval elements.
        elements.add(TimeElement(startTime, endTime, From.startingPoint, DayCondition.weekday))

        val startTimeAtWeekend = startTimeFromStartingPointAtWeekend?.toMillisecondsOrNull()
        val endTimeAtWeekend = endTimeFromStartingPointAtWeekend?.toMillisecondsOrNull()
        elements.add(TimeElement(startTimeAtWeekend, endTimeAtWeekend, From.startingPoint, DayCondition.holiday))

        // Only route style "1" adds ending-point times, giving six elements instead of four.
        if (routeStyle == "1") {
            val startTimeFromEndingPoint = startTimeFromEndingPoint?.toMillisecondsOrNull()
            val endTimeFromEndingPoint = endTimeFromEndingPoint?.toMillisecondsOrNull()
            elements.add(TimeElement(startTimeFromEndingPoint, endTimeFromEndingPoint, From.endingPoint, DayCondition.weekday))

            val startTimeFromEndingPointAtWeekend = startTimeFromEndingPointAtWeekend?.toMillisecondsOrNull()
            val endTimeFromEndingPointAtWeekend = endTimeFromEndingPointAtWeekend?.toMillisecondsOrNull()
            elements.add(TimeElement(startTimeFromEndingPointAtWeekend, endTimeFromEndingPointAtWeekend, From.endingPoint, DayCondition.holiday))
        }

        // Minutes become milliseconds, for example "15" gives 15 * 60000 = 900000.
        val minInterval = minIntervalOfWeekday?.toIntOrNull()?.times(60_000)?.toLong()
        val maxInterval = maxIntervalOfWeekday?.toIntOrNull()?.times(60_000)?.toLong()
        // The direction is null because the interval is not tied to one end of the route.
        elements.add(IntervalElement(minInterval, maxInterval, null, DayCondition.weekday))

        val minIntervalAtWeekend = minIntervalOfWeekend?.toIntOrNull()?.times(60_000)?.toLong()
        val maxIntervalAtWeekend = maxIntervalOfWeekend?.toIntOrNull()?.times(60_000)?.toLong()
        elements.add(IntervalElement(minIntervalAtWeekend, maxIntervalAtWeekend, null, DayCondition.holiday))

        return Result(elements)
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {

        val routeID = route.routeID
        // Without an ID no request is sent.
        if (routeID == null) return Result(RouteException())

        val url = host + "/search/getRouteView.do?routeId=" + routeID
        val response: HTTPRequestUtility.Response<JsonObject> = requestJsonObject(url)
        val error = response.exception
        if (error != null) return Result(error)

        // The value is present here because requestJsonObject returns an exception whenever it has
        // no object.
        val jsonObject = response.value!!
        // A missing or non-array "rows" yields an empty stop list rather than an error.
        val busStopInfos = jsonObject["rows"].asOrNull<JsonArray>()?.map { it.asJsonObject }

        // Arrival info of a bus that has left the previous stop, carried over to the next stop
        var ai: BusStop.ArrivalInfo? = null

        val busStops: MutableList<BusStop> = busStopInfos?.mapIndexed { index, info ->
            val busStop = BusStop()

            busStop.area = providerArea
            busStop.busStopID = info["spotId"].asOrNull<Long>()?.toString()
            busStop.shortBusStopID = info["sttnSrvcId"].asOrNull<String>()?.trim()
            // "-" stands for no short ID and is stored as null.
            if (busStop.shortBusStopID == "-") busStop.shortBusStopID = null
            busStop.name = info["routeName"].asOrNull<String>()
            busStop.direction = info["sttnAdiNm"].asOrNull<String>()
            // Drops the trailing two-character "방면" and trims, so "X 방면" becomes "X".
            if (busStop.direction?.endsWith("방면") == true) busStop.direction = busStop.direction!!.substring(0, busStop.direction!!.length-2).trim()
            busStop.longitude = info["xCrdnt"].asOrNull<Double>()
            busStop.latitude = info["yCrdnt"].asOrNull<Double>()

            // A present busId marks a bus reported at this row.
            val busID = info["busId"].asOrNull<Long>()
            val busNo = info["busNo"].asOrNull<String>()

            val eventCode = info["eventCode"].asOrNull<Long>()
            val lowupptBusSe = info["lowupptBusSe"].asOrNull<String>()

            // A bus carried over from the previous row is attached here first and then cleared, so
            // it lands on exactly one stop.
            ai?.also {
                busStop.arrivalInfos.add(it)
                ai = null
            }

            busID?.apply {
                // Keeps the last four characters of the bus number, for example "12가3456" gives
                // "3456"; shorter numbers stay whole and a null number becomes "".
                val formattedBusNo = (busNo ?: "").run {
                    if (length >= 4) substring(length-4)
                    else this
                }

                // Event codes 18 and 19 mean the bus has left this stop, so it is shown as
                // willArrive at the next stop; any other code means it has arrived here.
                var isPassed = when (eventCode) {
                    18L, 19L -> true
                    else -> false
                }
                // The last row has no next stop, so the bus is kept here as arrived instead of
                // being lost.
                if (index == busStopInfos.lastIndex) isPassed = false

                val checkingAI = BusStop.ArrivalInfo()

                checkingAI.state = if (isPassed) BusStop.ArrivalInfo.State.willArrive
                else BusStop.ArrivalInfo.State.arrived

                // Low-floor flag compares "Y" without regard to case.
                checkingAI.lowBus = (lowupptBusSe?.uppercase() == "Y")
                checkingAI.busNumber = formattedBusNo

                // For example, a bus on row 2 with code 18 is added to row 3 as willArrive, while
                // the same bus with code 5 stays on row 2 as arrived.
                if (isPassed) ai = checkingAI
                else busStop.arrivalInfos.add(checkingAI)
            }
            busStop

        }?.toMutableList() ?: mutableListOf()

        return Result(BusStops(busStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Bus stops already include arrival infos, matching isBusStopsContainsArrivalInfos.
        return loadBusStopsOf(route)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // The routes of a stop already include arrival infos from "topRows".
        return loadRoutesOf(busStop)
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID
        // Without an ID no request is sent; note that busStopID is sent as the sttnSrvcId
        // parameter.
        if (busStopID == null) return Result(BusStopException())

        val url = host + "/search/getStopView.do?sttnSrvcId=" + busStopID + "&routeId=0"
        val response: HTTPRequestUtility.Response<JsonObject> = requestJsonObject(url)
        val error = response.exception
        if (error != null) return Result(error)

        val jsonObject = response.value!!

        // "rows" lists the routes serving the stop without arrival data, and here routeId is read
        // as a number.
        val routeInfos = jsonObject["rows"].asOrNull<JsonArray>()?.map { it.asJsonObject }

        val routes = routeInfos?.map {
            Route().apply {
                area = providerArea
                routeID = it["routeId"].asOrNull<Long>()?.toString()
                name = it["routeNo"].asOrNull<String>()
                direction = it["sttnAdiNm"].asOrNull<String>()
                if (direction?.endsWith("방면") == true) direction = direction!!.substring(0, direction!!.length-2).trim()
            }
        }?.toMutableList<Route>() ?: mutableListOf()

        // "topRows" holds the routes with arrival data, and here routeId is read as a string.
        val routeInfos2 = jsonObject["topRows"].asOrNull<JsonArray>()?.map { it.asJsonObject }

        val routes2 = routeInfos2?.map {
            Route().apply {
                area = providerArea
                routeID = it["routeId"].asOrNull<String>()
                name = it["routeNo"].asOrNull<String>()
                direction = it["sttnAdiNm"].asOrNull<String>()
                if (direction?.endsWith("방면") == true) direction = direction!!.substring(0, direction!!.length-2).trim()

                // sttnLc becomes the stop count and arvlPrearngeVwpoint the minutes, so 3 gives
                // estimatedSeconds = 180.
                val value = it["sttnLc"].asOrNull<Int>()
                val value2 = it["arvlPrearngeVwpoint"].asOrNull<Int>()

                arrivalInfos.add(Route.ArrivalInfo().apply {
                    estimatedBusStopCount = value
                    if (value2 != null) estimatedSeconds = value2 * 60
                })
            }
        }

        // Each topRows route is merged into every rows route equal to it under Route's equality,
        // or appended when none matches.
        routes2?.forEach { other ->
            val p = routes.filter { it == other }
            if (p.isEmpty()) routes.add(other)
            else p.forEach { it.merge(other) }
        }

        return Result(Routes(routes))
    }

    /**
     * These flags tell callers that stop and route results already contain arrival infos, as the
     * delegating overloads rely on.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isRoutesContainsArrivalInfos(): Boolean = true
}
