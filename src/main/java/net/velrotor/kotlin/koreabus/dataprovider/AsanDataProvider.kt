/*
 * Fetches Asan bus routes, stops, live bus positions and route details from the city's mobile
 * traffic endpoints and maps the JSON replies into the app's Route, BusStop and InfoElement
 * models. Each load method follows the same path: it checks the needed ID, sends a synchronous
 * POST with that single ID, turns the reply into a JsonObject through parseJsonObject, then walks
 * one named array and builds model objects. A missing ID or a request or parse failure comes back
 * inside a Result instead of being thrown. The private extensions at the end turn missing or
 * mistyped JSON values into null, so field reads skip them quietly.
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
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class AsanDataProvider : DataProvider {

    /**
     * True because loadRoutesOf attaches a Route.ArrivalInfo to each route whenever the reply
     * holds a usable estimate.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    /**
     * False because loadBusStopsOf fills in only IDs, names and coordinates, with no arrival data.
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    /**
     * Arrivals per stop come from a separate request in loadArrivalInfosOf(route).
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID fails at once with BusStopException, before any network call.
        val busStopID = busStop.busStopID
            ?: return Result(BusStopException())

        val parameterList = mapOf("busStopId" to busStopID)
        // parseJsonObject merges an HTTP failure, a null body and unparsable JSON into the
        // exception slot, so one check below covers all three.
        val (response, exception) = parseJsonObject(
            HTTPRequestUtility.getInstance().requestSync(
                "https://bus.asan.go.kr/mobile/traffic/searchBusStopRoute",
                "POST",
                parameterList,
                null,
                null,
                "utf-8",
                true
            )
        )

        if (exception != null) {
            return Result(exception)
        }

        // parseJsonObject builds its result either from a parsed object or from an exception, so
        // with no exception a value is expected here.
        val json = requireNotNull(response)
        // A missing or non-array key gives null, the loop is skipped and an empty Routes is
        // returned.
        val array = json.get("busStopRouteList").arrayOrNull()

        val routes = mutableListOf<Route>()
        array?.forEach {
            val it = it.asJsonObject

            val route = Route()
            route.area = Area.ASAN
            route.routeID = it.get("route_id").stringOrNull()?.trim()
            route.name = it.get("route_name").stringOrNull()?.trim()
            route.firstBusStopName = it.get("st_stop_name").stringOrNull()?.trim()
            route.lastBusStopName = it.get("ed_stop_name").stringOrNull()?.trim()
            // The trimmed code is looked up in StaticValue.asanRouteTypeCodeMap, and a code not in
            // the map sets type to null.
            it.get("route_type").stringOrNull()?.trim()?.let { typeCode ->
                route.type = StaticValue.asanRouteTypeCodeMap[typeCode]
            }

            val arrivalInfo = Route.ArrivalInfo()
            // A value like "3구간전" yields 3 stops away, "기점" adds nothing, and any other text is
            // kept as an additional component.
            it.get("rstop").stringOrNull()?.also { rstop ->
                when {
                    rstop.endsWith("구간전") ->
                        arrivalInfo.estimatedBusStopCount = rstop.substringBefore("구간전").toIntOrNullAdvanced()
                    rstop == "기점" -> {}
                    else -> arrivalInfo.additionalComponents.add(rstop)
                }
            }

            it.get("last_stop_name").stringOrNull()?.also { busStopName ->
                val busStop = BusStop()
                busStop.area = Area.ASAN
                busStop.name = busStopName
                arrivalInfo.currentBusStop = busStop
            }

            // Whitespace is stripped first, so "약 5 분후" becomes "약5분후", the first bracketed part
            // "5" becomes 5 minutes, and estimatedSeconds is set to 300. Values matching no branch
            // leave arrivalInfo unchanged.
            it.get("provide_type").stringOrNull()?.noWhitespaces?.also { estimation ->
                with (estimation) {
                    when {
                        endsWith("분후") -> {
                            substringsInBracket("약", "분후").firstOrNull()?.toIntOrNullAdvanced()
                                ?.also { min ->
                                    arrivalInfo.estimatedSeconds = min * 60
                                }
                        }
                        // Text ending in "출발예정" is handed to ArrivalInfo.parse to interpret.
                        endsWith("출발예정") -> arrivalInfo.parse(this)
                        this == "잠시후도착" -> arrivalInfo.willArriveSoon = true
                        this == "정보없음" -> arrivalInfo.unknown = true
                    }
                }
            }

            // An empty flag or "0" means not low-floor, and any other value means low-floor.
            it.get("low_flag").stringOrNull()?.also { flag ->
                arrivalInfo.lowBus = String.isNotEmpty(flag) && flag != "0"
            }

            // The estimate is attached only if isValid accepts it, but the route itself is added
            // either way, so routes with no usable estimate still appear.
            if (arrivalInfo.isValid()) {
                route.arrivalInfos.add(arrivalInfo)
            }
            
            routes.add(route)
        }

        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Arrivals for a stop come from the same route list, because loadRoutesOf already attaches
        // them.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrivals for one route at one stop are not offered, so this fails without a request.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID
            ?: return Result(RouteException())

        val parameterList = mapOf("busRouteId" to routeID)
        val (response, exception) = parseJsonObject(
            HTTPRequestUtility.getInstance().requestSync(
                "https://bus.asan.go.kr/mobile/traffic/searchBusRouteDetail",
                "POST",
                parameterList,
                null,
                null,
                "utf-8",
                true
            )
        )

        if (exception != null) {
            return Result(exception)
        }

        val json = requireNotNull(response)
        val array = json.get("busRouteDetailList").arrayOrNull()

        val busStops = mutableListOf<BusStop>()
        array?.forEach {
            val item = it.asJsonObject
            val busStopID = item.get("stop_id").stringOrNull()?.trim()
            // Entries without a stop_id are left out here. loadInfoOf reads the same reply and
            // uses that entry as the route's information record.
            if (!String.isEmpty(busStopID)) {
                val busStop = BusStop()

                busStop.area = Area.ASAN
                busStop.busStopID = busStopID
                busStop.shortBusStopID = item.get("service_id").stringOrNull()?.trim()
                busStop.name = item.get("stop_name").stringOrNull()?.trim()
                busStop.longitude = item.get("lng").stringOrNull()?.toDoubleOrNullAdvanced()
                busStop.latitude = item.get("lat").stringOrNull()?.toDoubleOrNullAdvanced()

                busStops.add(busStop)
            }
        }

        return Result(BusStops(busStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val routeID = route.routeID
            ?: return Result(RouteException())

        val parameterList = mapOf("busRouteId" to routeID)
        val (response, exception) = parseJsonObject(
            HTTPRequestUtility.getInstance().requestSync(
                "https://bus.asan.go.kr/mobile/traffic/searchBusRealLocationDetail",
                "POST",
                parameterList,
                null,
                null,
                "utf-8",
                true
            )
        )

        if (exception != null) {
            return Result(exception)
        }

        val json = requireNotNull(response)
        val array = json.get("busRealLocList").arrayOrNull()

        val busStops = mutableListOf<BusStop>()
        array?.forEach {
            val item = it.asJsonObject
            // A BusStop is added for each entry, carrying a bus in arrivalInfos only when plate_no
            // is present.
            val busStop = BusStop()

            busStop.area = Area.ASAN
            busStop.busStopID = item.get("stop_id").stringOrNull()

            val busNumber = item.get("plate_no").stringOrNull()
            if (busNumber != null) {
                val arrivalInfo = BusStop.ArrivalInfo()
                arrivalInfo.busNumber = busNumber

                item.get("low_flag").stringOrNull()?.also { lowFlag ->
                    arrivalInfo.lowBus = String.isNotEmpty(lowFlag) && lowFlag != "0"
                }

                busStop.arrivalInfos.add(arrivalInfo)
            }

            busStops.add(busStop)
        }

        return Result(BusStops(busStops))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID
            ?: return Result(RouteException())

        val parameterList = mapOf("busRouteId" to routeID)
        // Same endpoint as loadBusStopsOf, but here only the entry without a stop_id matters.
        val (response, exception) = parseJsonObject(
            HTTPRequestUtility.getInstance().requestSync(
                "https://bus.asan.go.kr/mobile/traffic/searchBusRouteDetail",
                "POST",
                parameterList,
                null,
                null,
                "utf-8",
                true
            )
        )

        if (exception != null) {
            return Result(exception)
        }

        // If no entry qualifies the result stays empty, and if several do, the last one overwrites
        // the earlier ones.
        var infoElements = emptyList<InfoElement>()

        val json = requireNotNull(response)
        val array = json.get("busRouteDetailList").arrayOrNull()
        array?.forEach {
            val item = it.asJsonObject
            val busStopID = item.get("stop_id").stringOrNull()?.trim()
            // the entry without a bus stop ID carries the route information
            if (String.isEmpty(busStopID)) {
                infoElements = parseRouteInfo(routeID, item)
            }
        }

        return Result(infoElements)
    }

    /**
     * Builds the elements in a fixed order: section, two service-time ranges, two counts,
     * interval, company, timetable link, then an optional notice.
     */
    private fun parseRouteInfo(routeID: String, item: JsonObject): List<InfoElement> {
        val infoElements = mutableListOf<InfoElement>()

        val startingBusStopName = item.get("st_stop_name").stringOrNull()
        val endingBusStopName = item.get("ed_stop_name").stringOrNull()
        infoElements.add(SectionElement(startingBusStopName, endingBusStopName))

        // The unsuffixed times are tagged as counted from the starting point, and the "_1" pair
        // below from the ending point.
        val startingTime = item.get("start_time").stringOrNull()?.toMillisecondsOrNull()
        val endingTime = item.get("end_time").stringOrNull()?.toMillisecondsOrNull()
        infoElements.add(TimeElement(startingTime, endingTime, from = From.startingPoint))

        val startingWorkingTime = item.get("start_time_1").stringOrNull()?.toMillisecondsOrNull()
        val endingWorkingTime = item.get("end_time_1").stringOrNull()?.toMillisecondsOrNull()
        infoElements.add(TimeElement(startingWorkingTime, endingWorkingTime, from = From.endingPoint))

        // A missing count field is passed to CountElement.parse as an empty string, so both count
        // elements are always added.
        infoElements.add(
            CountElement(from = From.startingPoint).parse(item.get("alloc_time").stringOrNull() ?: "")
        )
        infoElements.add(
            CountElement(from = From.endingPoint).parse(item.get("alloc_time_1").stringOrNull() ?: "")
        )

        // The interval is given in minutes and stored in milliseconds, so "15" becomes 15 * 60 *
        // 1000 = 900000. Non-numeric text adds no element.
        item.get("alloc_interval").stringOrNull()?.also { intervalMinutes ->
            val interval = intervalMinutes.toLongOrNull()
            if (interval != null) {
                infoElements.add(IntervalElement(interval * 60 * 1000))
            }
        }

        infoElements.add(CompanyElement(item.get("company_name").stringOrNull(), item.get("telno").stringOrNull()))

        // The timetable link is built from routeID alone and needs no field from the reply.
        infoElements.add(TextElement("배차시간표", "https://bus.asan.go.kr/web/bus_timetable_pop?auto_route_id=$routeID"))

        // The notice text is added only when the field is present and not empty.
        item.get("substance").stringOrNull()?.also { substance ->
            if (String.isNotEmpty(substance)) {
                infoElements.add(TextElement("안내", substance))
            }
        }

        return infoElements
    }

    /**
     * Converts a string response into a JsonObject response. A body that parses becomes the value,
     * a parse returning null gives JSONException, and a parse that throws passes on its exception.
     * With no body, the request's own exception is kept, or ResponseStringIsNullException is used
     * if there was none.
     */
    private fun parseJsonObject(response: HTTPRequestUtility.Response<String?>): HTTPRequestUtility.Response<JsonObject?> {
        val res = response.value
        var ex = response.exception

        if (ex == null && res == null) {
            ex = ResponseStringIsNullException()
        }

        return if (res != null) {
            try {
                HTTPRequestUtility.Response(
                    res.toJsonObjectOrNull() ?: return HTTPRequestUtility.Response(exception = JSONException())
                )
            } catch (e: Exception) {
                HTTPRequestUtility.Response(exception = e)
            }
        } else {
            HTTPRequestUtility.Response(exception = ex ?: UnknownHTTPException())
        }
    }

}

// helper methods for easy retrieval of element

private fun JsonElement?.stringOrNull(): String? {
    // Any exception from Gson's conversion, for example on an object value, becomes null, as does
    // a missing element.
    return try { this?.asString } catch (e: Exception) { null }
}

private fun JsonElement?.arrayOrNull(): JsonArray? {
    // A value that is not a JSON array, or a missing one, gives null, so callers skip their loop.
    return try { this?.asJsonArray } catch (e: Exception) { null }
}
