/*
 * Implements a DataProvider for Jeju buses by sending synchronous POST requests to the Jeju bus
 * web service and turning the JSON replies into Route and BusStop models. Each load method first
 * checks for the ID it needs and returns a RouteException or BusStopException if it is missing. It
 * then sends the request and passes the reply text and any request exception through
 * parseJsonObjectResponse or parseJsonArrayResponse, returning at once if that yields an
 * exception. Route items from both stop lookups share createRoute, and every JSON member is read
 * through valueOrNull, so absent or mistyped members become null instead of throwing.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Locale

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class JejuDataProvider : DataProvider {
    /**
     * Capability flags: the stop and route lists carry no arrival infos of their own, but arrival
     * infos can be looked up for a bus stop.
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    /**
     * Builds one Route from a routeInfoList item; routeId is read as a number and then turned into
     * text, so 405 becomes "405".
     */
    private fun createRoute(item: JsonObject): Route {
        val route = Route()
        route.area = Area.JEJU
        route.routeID = item["routeId"].valueOrNull { it.asLong }?.toString()
        route.name = item["routeNum"].valueOrNull { it.asString }
        val subName = item["routeSubNm"].valueOrNull { it.asString }
        // A sub name is appended in brackets, so "10" with "A" becomes "10[A]"; loadInfoOf later
        // strips everything from the "[" on.
        subName?.let { route.name += "[$it]" }
        route.firstBusStopName = item["orgtNm"].valueOrNull { it.asString } // 출발지
        route.lastBusStopName = item["dstNm"].valueOrNull { it.asString } // 도착지

        val governmentType = item["govTypeStr"].valueOrNull { it.asString }
        val busType = item["busTypeStr"].valueOrNull { it.asString }
        // Joins only the non-null parts, so both present gives "a, b", one gives just that part,
        // and neither gives an empty string.
        route.type = arrayOf(governmentType, busType).filterNotNull().joinToString(", ")

        val predictTravTm = item["predictTravTm"].valueOrNull { it.asInt }
        val remainStation = item["remainStation"].valueOrNull { it.asInt }
        val currentStation = item["currStationNm"].valueOrNull { it.asString }

        // 데이터가 오지 않는 경우 정보를 만들지 않는다.
        if (predictTravTm == null || predictTravTm != 0
            || remainStation == null || remainStation != 0
            || !String.isEmpty(currentStation)
        ) {
            // The check above skips the info only when both numbers are exactly 0 and the station
            // name counts as empty; a null number on its own still lets an info through.
            val arrivalInfo = Route.ArrivalInfo()
            // The value is multiplied by 60 into seconds, so 3 becomes 180.
            predictTravTm?.let { arrivalInfo.estimatedSeconds = it * 60 }
            remainStation?.let { arrivalInfo.estimatedBusStopCount = it }
            currentStation?.let {
                // The current stop is known only by name, so this BusStop has no ID.
                val stop = BusStop()
                stop.area = Area.JEJU
                stop.name = currentStation
                arrivalInfo.currentBusStop = stop
            }
            route.arrivalInfos.add(arrivalInfo)
        }
        return route
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID =
            busStop.busStopID ?: return Result(BusStopException())

        val requestParameters = mapOf(
            "stationId" to busStopID
        )

        // Blocking call, so the caller's thread waits for the reply.
        val response = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.jeju.go.kr/data/search/getNewStationInfoByStationId",
            "POST",
            requestParameters,
            null,
            null,
            "utf-8",
            true
        )

        val parsed = parseJsonObjectResponse(response.value, response.exception)
        parsed.exception?.let { return Result(it) }
        val root = parsed.value

        // Reaching this line means the parser returned no exception, and the parser only does that
        // when it has a value, so the !! holds; a missing or non-array routeInfoList gives an
        // empty route list.
        val routeList = root!!["routeInfoList"].valueOrNull { it.asJsonArray }
            ?.map {
                val item = it.asJsonObject
                createRoute(item)
            } ?: emptyList()

        return Result(Routes(routeList.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        // Same flow as loadRoutesOf but with another endpoint and the extra type parameter; each
        // item still goes through createRoute.
        val params = mapOf(
            "stationId" to busStopID,
            "type" to "2"
        )

        val response =
            HTTPRequestUtility.getInstance().requestSync(
                "https://bus.jeju.go.kr/data/search/arriveScheduleAndTransitLineByStationId",
                "POST",
                params,
                null,
                null,
                "utf-8",
                true
            )
        val parsed = parseJsonObjectResponse(response.value, response.exception)
        parsed.exception?.let { return Result(it) }
        val root = parsed.value

        val routeList = root!!["routeInfoList"].valueOrNull { it.asJsonArray }?.mapNotNull {
            val item = it.asJsonObject
            val route = createRoute(item)
            route
        } ?: emptyList()

        return Result(Routes(routeList.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival infos for one route at one stop are always refused with NotSupportedException.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID =
            route.routeID ?: return Result(RouteException())

        val params = mapOf("lineId" to routeID)
        val response = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.jeju.go.kr/data/search/getLineInfoByLineId",
            "POST",
            params,
            null,
            null,
            "utf-8",
            true
        )
        val parsed = parseJsonObjectResponse(response.value, response.exception)
        parsed.exception?.let { return Result(it) }
        val root = parsed.value

        val busStops =
            root!!["stationInfoList"].valueOrNull { it.asJsonArray }?.map {
                val stationInfo = it.asJsonObject
                val busStop = BusStop()
                busStop.area = Area.JEJU
                // The numeric stationId becomes the ID and is copied unchanged into the short ID.
                busStop.busStopID = stationInfo["stationId"].valueOrNull { value -> value.asLong }?.toString()
                busStop.shortBusStopID = busStop.busStopID
                busStop.name = stationInfo["stationNm"].valueOrNull { value -> value.asString }
                // localX is stored as the longitude and localY as the latitude.
                busStop.longitude = stationInfo["localX"].valueOrNull { value -> value.asDouble }
                busStop.latitude = stationInfo["localY"].valueOrNull { value -> value.asDouble }
                busStop
            } ?: emptyList()
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val routeID =
            route.routeID ?: return Result(RouteException())
        val params = mapOf(
            "lineId" to routeID
        )

        val response = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.jeju.go.kr/data/search/getRealTimeBusPositionByLineId",
            "POST",
            params,
            null,
            null,
            "utf-8",
            true
        )
        // This endpoint replies with a bare JSON array of bus positions, so the array parser is
        // used.
        val parsed = parseJsonArrayResponse(response.value, response.exception)
        parsed.exception?.let { return Result(it) }
        val root = parsed.value

        // Each position becomes its own BusStop that holds only currStationId and one arrival info
        // marked as arrived, so two buses at the same stop give two entries.
        val busStops = root!!.map {
            val position = it.asJsonObject
            val busStop = BusStop()
            busStop.area = Area.JEJU
            busStop.busStopID = position["currStationId"].valueOrNull { value -> value.asLong }?.toString()
            val info = BusStop.ArrivalInfo()
            info.state = BusStop.ArrivalInfo.State.arrived
            info.busNumber = position["plateNo"].valueOrNull { value -> value.asString }
            // lowBus is true only for "y" or "Y"; a missing member compares null with "Y" and
            // gives false.
            info.lowBus = position["lowPlateTp"].valueOrNull { value -> value.asString }
                ?.uppercase(Locale.getDefault()) == "Y"
            busStop.arrivalInfos.add(info)
            busStop
        }
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without a name yields an empty info list rather than an error.
        var routeName =
            route.name ?: return Result(listOf())

        // 862-3 => 862
        if (routeName.contains("-"))
            // A branch number is dropped to build the timetable link.
            routeName = routeName.substringBefore("-")

        // 급행번호는 붙이지 않는다.
        if (routeName.contains("["))
            // A bracketed sub name added by createRoute is removed, so "10[A]" becomes "10".
            routeName = routeName.substringBefore("[")

        return Result(
            listOf(
                TextElement(
                    "버스시간표",
                    "https://bus.jeju.go.kr/schedule/view/${routeName}"
                )
            )
        )
    }

    // Turns the response text into a JSON object; request errors and missing text become the result's exception.
    private fun parseJsonObjectResponse(
        value: String?,
        requestException: Exception?
    ): HTTPRequestUtility.Response<JsonObject> {
        var exception = requestException
        // Missing text with no request error becomes ResponseStringIsNullException.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // Text is parsed even when a request exception is present; a successful parse returns the
        // value and discards that exception.
        if (value != null) {
            try {
                val root = value.toJsonObjectOrNull()
                if (root != null) {
                    return HTTPRequestUtility.Response(root)
                }
                // Text that does not give a JSON object becomes a JSONException.
                exception = JSONException()
            } catch (e: Exception) {
                // An exception thrown while parsing is returned in place of any earlier request
                // exception.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        // The fallback ensures that a result without a value always has an exception.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Turns the response text into a JSON array; request errors and missing text become the result's exception.
    private fun parseJsonArrayResponse(
        value: String?,
        requestException: Exception?
    ): HTTPRequestUtility.Response<JsonArray> {
        var exception = requestException
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        if (value != null) {
            try {
                // A reply that is not an array makes asJsonArray throw, and the catch below
                // returns that as the exception.
                val root = JsonParser.parseString(value)?.asJsonArray
                if (root != null) {
                    return HTTPRequestUtility.Response(root)
                }
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }
}

// Reads a member value; a missing member or one that fails to convert gives null.
private inline fun <T> JsonElement?.valueOrNull(convert: (JsonElement) -> T?): T? {
    // A member missing from its object arrives here as null and gives null without calling
    // convert.
    if (this == null) return null
    return try {
        // Conversion errors, such as asLong on JsonNull or on non-numeric text, are caught and
        // give null.
        convert(this)
    } catch (e: Exception) {
        null
    }
}
