/*
 * Fetches bus data from a web service over POST for the area set by the subclass, which supplies
 * only urlPrefix and area. Each load method sends one ID to a path under urlPrefix, parses the
 * reply into a Gson JsonObject and maps one named array into model objects tagged with area. Route
 * rows are built by convertToRoute, which also stores timetable fields as route meta that
 * loadInfoOf later reads back. A missing ID, a failed request or an unparsable body gives a failed
 * Result, while a missing or malformed field just becomes null.
 */
package net.velrotor.kotlin.koreabus.dataprovider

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
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toMillisecondsOrNull
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

/**
 * INQ 시스템을 사용하는 데이터 제공자를
 * 공통된 인터페이스로서 추상화한 클래스.
 */
abstract class InqAbstractDataProvider : DataProvider {

    /**
     * Endpoint paths begin with "/" and are appended to this prefix as they are, with no separator
     * added.
     */
    abstract val urlPrefix: String

    abstract val area: Area

    /**
     * Returns the routes serving the stop, each carrying one arrival info built from the same row.
     * A stop with no busStopID fails with BusStopException before any request is sent.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val id = busStop.busStopID ?: return Result(BusStopException())
        val url = urlPrefix + "/m/searchBusStopRoute.do"
        val postData = mapOf("busStopId" to id)

        // requestSync blocks the calling thread until the reply arrives.
        val response = HTTPRequestUtility.instance.requestSync(url, "POST", postData, null, null, "utf-8", true)
        val value = response.value
        var exception = response.exception
        // A reply with neither a body nor an exception still counts as a failure, so the error
        // returned below is ResponseStringIsNullException.
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        // 응답 문자열을 JSON 객체로 변환
        val json = try {
            value?.toJsonObjectOrNull()
        } catch (ex: Exception) {
            return Result(ex)
        }
        // A body that fails to parse is reported as JSONException and replaces any transport
        // exception; with no body, the response's own exception is returned.
        if (json == null) {
            if (value != null) exception = JSONException()
            return Result(exception ?: UnknownHTTPException())
        }

        val area = this.area
        // A missing key or a non-array value becomes null, which maps to an empty list, so such a
        // reply succeeds with zero routes.
        val array = try {
            json["busStopRouteList"]?.asJsonArray
        } catch (ex: Exception) {
            null
        }
        return Result(Routes((array?.map { element ->
            val e = element.asJsonObject

            convertToRoute(e, area).apply {
                // Missing provide_type or rstop becomes "", and both strings are passed to parse
                // on the same ArrivalInfo, provide type first.
                val provideType = (try { e["provide_type"]?.asString } catch (ex: Exception) { null }).orEmpty()
                val remainingStops = (try { e["rstop"]?.asString } catch (ex: Exception) { null }).orEmpty()
                val last = Route.ArrivalInfo().apply {
                    parse(provideType)
                    parse(remainingStops)

                    // This stop is given only the area and the name from last_stop_name, with no
                    // ID or coordinates.
                    currentBusStop = BusStop().apply {
                        this.area = area
                        this.name = try { e["last_stop_name"]?.asString } catch (ex: Exception) { null }
                    }
                }

                arrivalInfos.add(last)
            }
        } ?: emptyList()).toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Stop arrivals come from the same request as the stop's routes, which matches
        // isRoutesContainsArrivalInfos returning true.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival info for a single stop and route is not offered here; this overload always fails
        // with NotSupportedException.
        return Result(NotSupportedException())
    }

    /**
     * Returns the route's stops in the order of busRouteDetailList. A route without routeID fails
     * with RouteException before any request is sent.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val id = route.routeID ?: return Result(RouteException())
        val url = urlPrefix + "/m/searchBusRouteDetail.do"
        val postData = mapOf("busRouteId" to id)

        val response = HTTPRequestUtility.instance.requestSync(url, "POST", postData, null, null, "utf-8", true)
        val value = response.value
        var exception = response.exception
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        // 응답 문자열을 JSON 객체로 변환
        val json = try {
            value?.toJsonObjectOrNull()
        } catch (ex: Exception) {
            return Result(ex)
        }
        if (json == null) {
            if (value != null) exception = JSONException()
            return Result(exception ?: UnknownHTTPException())
        }

        val area = this.area
        val array = try {
            json["busRouteDetailList"]?.asJsonArray
        } catch (ex: Exception) {
            null
        }
        return Result(BusStops((array?.map { element ->
            val e = element.asJsonObject

            BusStop().apply {
                this.area = area
                this.busStopID = try { e["stop_id"]?.asString } catch (ex: Exception) { null }
                this.shortBusStopID = try { e["service_id"]?.asString } catch (ex: Exception) { null }
                this.name = try { e["stop_name"]?.asString } catch (ex: Exception) { null }
                this.latitude = (try { e["lat"]?.asString } catch (ex: Exception) { null })?.toDoubleOrNullAdvanced()
                this.longitude = (try { e["lng"]?.asString } catch (ex: Exception) { null })?.toDoubleOrNullAdvanced()
            }
        } ?: emptyList()).toMutableList()))
    }

    /**
     * Produces one BusStop per entry in busRealLocList, so two buses at one stop give two entries
     * with the same busStopID. Each entry has only area, ID and one arrival info.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val id = route.routeID ?: return Result(RouteException())
        // This path has no "/m" segment, unlike the other two endpoints.
        val url = urlPrefix + "/searchBusRealLocationDetail.do"
        val postData = mapOf("busRouteId" to id)

        val response = HTTPRequestUtility.instance.requestSync(url, "POST", postData, null, null, "utf-8", true)
        val value = response.value
        var exception = response.exception
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        // 응답 문자열을 JSON 객체로 변환
        val json = try {
            value?.toJsonObjectOrNull()
        } catch (ex: Exception) {
            return Result(ex)
        }
        if (json == null) {
            if (value != null) exception = JSONException()
            return Result(exception ?: UnknownHTTPException())
        }

        val area = this.area
        val array = try {
            json["busRealLocList"]?.asJsonArray
        } catch (ex: Exception) {
            null
        }
        return Result(BusStops((array?.map { element ->
            val e = element.asJsonObject

            BusStop().apply {
                this.area = area
                this.busStopID = try { e["stop_id"]?.asString } catch (ex: Exception) { null }
                this.arrivalInfos.add(BusStop.ArrivalInfo().apply {
                    // 위치 목록의 버스는 모두 해당 정류장에 도착한 상태로 표시
                    state = BusStop.ArrivalInfo.State.arrived
                    busNumber = try { e["plate_no"]?.asString } catch (ex: Exception) { null }
                })
            }
        } ?: emptyList()).toMutableList()))
    }

    /**
     * Reads the meta values that convertToRoute stored. A route with no meta succeeds with an
     * empty list.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val meta = route.meta ?: return Result(emptyList())

        val allocTime = try { meta["alloc_time"]?.asString } catch (ex: Exception) { null }
        val operCnt = try { meta["oper_cnt"]?.asString } catch (ex: Exception) { null }
        val startTime = try { meta["start_time"]?.asString } catch (ex: Exception) { null }
        val endTime = try { meta["end_time"]?.asString } catch (ex: Exception) { null }

        val list = mutableListOf<InfoElement>()

        // alloc_time wins and oper_cnt is used only when alloc_time is null or empty. For example,
        // alloc_time "" and oper_cnt "12" give one CountElement parsed from "12", and if both are
        // empty no count is added.
        when {
            String.isNotEmpty(allocTime) -> list.add(CountElement().parse(allocTime!!))
            String.isNotEmpty(operCnt) -> list.add(CountElement().parse(operCnt!!))
        }

        // A TimeElement is added even when both times are missing, so a route with meta always
        // yields one or two elements.
        list.add(TimeElement(startTime?.toMillisecondsOrNull(), endTime?.toMillisecondsOrNull()))

        return Result(list)
    }

    /**
     * Routes loaded per stop already hold arrival info, as set up in loadRoutesOf.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = true

    override fun isBusStopsArrivalInfosAvailable(): Boolean = true

    /**
     * loadBusStopsOf fills no arrival info; per-route arrivals come only from
     * loadArrivalInfosOf(route).
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean = false

    companion object {
        /**
         * Builds a Route from one route row. Every string is trimmed, and a field that is missing
         * or not a string becomes null.
         */
        fun convertToRoute(item: JsonObject, area: Area): Route {
            val route = Route()
            route.area = area
            route.routeID = (try { item["route_id"]?.asString } catch (e: Exception) { null })?.trim()
            route.name = (try { item["route_name"]?.asString } catch (e: Exception) { null })?.trim()
            route.firstBusStopName = (try { item["st_stop_name"]?.asString } catch (e: Exception) { null })?.trim()
            route.lastBusStopName = (try { item["ed_stop_name"]?.asString } catch (e: Exception) { null })?.trim()

            // 빈 정류장 이름은 null 로 처리
            if (String.isEmpty(route.firstBusStopName)
            ) route.firstBusStopName = null
            if (String.isEmpty(route.lastBusStopName)
            ) route.lastBusStopName = null

            // route_direction "1" gives 기점발 and "2" gives 종점발. Any other value, including a
            // missing one, gives 순환.
            when (try { item["route_direction"]?.asString } catch (e: Exception) { null }) {
                "1" -> route.type = "기점발"
                "2" -> route.type = "종점발"
                else -> route.type = "순환"
            }

            val subComp = (try { item["route_explain"]?.asString } catch (e: Exception) { null })?.trim()
            // The explanation is stored as meta only when non-empty after trimming.
            if (String.isNotEmpty(subComp)) route.addMeta("subtitleComponents", subComp!!)

            // All four keys are stored, even as null, after trimming, and loadInfoOf reads them
            // back by these names.
            val metaElements = listOf("alloc_time", "start_time", "end_time", "oper_cnt")
            for (key in metaElements) {
                val value = (try { item[key]?.asString } catch (e: Exception) { null })?.trim()
                route.addMeta(key, value)
            }

            return route
        }

    }
}
