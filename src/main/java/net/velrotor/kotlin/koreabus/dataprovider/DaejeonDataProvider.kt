/*
 * Fetches Daejeon bus data by POSTing a small JSON body to web endpoints and maps the JSON array
 * replies into Route, BusStop and InfoElement models wrapped in Result. Each loader follows the
 * same path: take the required ID from the model or return an exception Result, send the request,
 * turn a missing body, a transport error or a parse failure into an exception Result, then read
 * each array element field by field. The arrival-info methods reuse the route and stop loaders
 * because those replies already carry arrival data, as the three capability flags report. The
 * class has no fields, so calls share no state.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonParser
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
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.HTTPRequestUtility.Response
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class DaejeonDataProvider : DataProvider {
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without busStopID yields a BusStopException result before any request is made.
        val id = busStop.busStopID ?: return Result(BusStopException())

        // The body is a one-field object, e.g. ID 123 gives {"nodeId": "123"}.
        val json = """{"nodeId": "${id}"}"""
        val headers = mapOf("Content-Type" to "application/json")
        val response = HTTPRequestUtility.getInstance().requestSync("https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusStationView", "POST", null, json, headers, "utf-8", true)

        val text = response.value
        var exception = response.exception
        // With neither body nor exception this sets an exception, so from here on exactly one of
        // text or exception drives the outcome.
        if (exception == null && text == null) exception = ResponseStringIsNullException()
        val root: Response<JsonArray> = if (text == null) {
            Response(null, exception ?: UnknownHTTPException())
        } else {
            try {
                // asJsonArray throws when the root is not an array, and the catch below returns
                // that as the error instead of letting it escape.
                val array = JsonParser.parseString(text)?.asJsonArray
                if (array != null)
                    Response(array)
                else
                    Response(null, JSONException())
            } catch (e: Exception) {
                Response(null, e)
            }
        }

        // Any failure returns here, so root.value is set when the !! below runs.
        root.exception?.let {
            return Result(it)
        }

        val elements = root.value!!
        val routes = mutableListOf<Route>()
        for (element in elements) {
            // asJsonObject is not guarded, so an element that is not an object throws out of the
            // whole method.
            val rootObject = element.asJsonObject
            val route = Route().also {
                it.area = Area.DAEJEON
                // A missing key gives null from get, and a value asString rejects, such as JSON
                // null, throws inside runCatching, so either case leaves the field null.
                it.routeID = rootObject.get("routeCd")?.runCatching { asString }?.getOrNull()
                it.name = rootObject.get("routeNo")?.runCatching { asString }?.getOrNull()
                it.lastBusStopName = rootObject.get("destination")?.runCatching { asString }?.getOrNull()
                val routeType = rootObject.get("routeTp")?.runCatching { asString }?.getOrNull()?.trim()
                // The route type is resolved only when routeID is present, because
                // daejeonRouteType receives the ID as a non-null value here.
                it.routeID?.let { id -> it.type = StaticValue.daejeonRouteType(routeType, id) }

                // The trimmed arrInfo text is handed to parse and statusPos becomes a stop count;
                // the info is attached only if isValid passes, so a route may end with no arrival
                // infos.
                Route.ArrivalInfo().also { ai ->
                    rootObject.get("arrInfo")?.runCatching { asString }?.getOrNull()?.trim()?.let { ai.parse(it) }
                    ai.estimatedBusStopCount = rootObject.get("statusPos")?.runCatching { asString }?.getOrNull()?.toIntOrNull()
                }.also { aii ->
                    if (aii.isValid()) it.arrivalInfos.add(aii)
                }
            }
            routes.add(route)
        }

        return Result(Routes(routes.toMutableList()))
    }

    /**
     * Arrival data comes in the same reply as the routes, so this simply reuses loadRoutesOf.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival info for one route at one stop is not offered by this provider.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A route without routeID yields a RouteException result with no request sent.
        val id = route.routeID ?: return Result(RouteException())

        var exceptionToReturn: Exception? = null
        val stops = mutableListOf<BusStop>()
        // Both direction endpoints are queried in turn and their stops concatenated in that order,
        // e.g. 10 stops then 12 give 22.
        for (link in arrayOf("https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusRouteUpRun", "https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusRouteDownRun")) {
            val json = """{"routeCd": "$id"}"""
            val headers = mapOf("Content-Type" to "application/json")
            val response = HTTPRequestUtility.getInstance().requestSync(link, "POST", null, json, headers, "utf-8", true)
            val text = response.value
            var exception = response.exception
            if (exception == null && text == null) exception = ResponseStringIsNullException()
            val root: Response<JsonArray> = if (text == null) {
                Response(null, exception ?: UnknownHTTPException())
            } else {
                try {
                    val array = JsonParser.parseString(text)?.asJsonArray
                    if (array != null)
                        Response(array)
                    else
                        Response(null, JSONException())
                } catch (e: Exception) {
                    Response(null, e)
                }
            }

            // The first failure stops the loop, and since the exception is returned at the end,
            // stops already read from the first link are dropped.
            val rootException = root.exception
            if (rootException != null) {
                exceptionToReturn = rootException
                break
            }
            val elements = root.value!!
            val stopsPerLink = mutableListOf<BusStop>()
            for (element in elements) {
                val rootObject = element.asJsonObject
                val stop = BusStop().also {
                    it.area = Area.DAEJEON
                    // The reply's stop ID goes into shortBusStopID, leaving busStopID unset, so
                    // these stops cannot be fed back into loadRoutesOf without a busStopID.
                    it.shortBusStopID = rootObject.get("busstopId")?.runCatching { asString }?.getOrNull()
                    it.name = rootObject.get("busstopNm")?.runCatching { asString }?.getOrNull()
                    // asDouble accepts a number or a numeric string; anything else leaves the
                    // coordinate null.
                    it.latitude = rootObject.get("gpsLati")?.runCatching { asDouble }?.getOrNull()
                    it.longitude = rootObject.get("gpsLong")?.runCatching { asDouble }?.getOrNull()

                    // A carRegNo string means a bus is at this stop, recorded as one arrived
                    // ArrivalInfo carrying that number; stops without it get no arrival info.
                    rootObject.get("carRegNo")?.runCatching { asString }?.getOrNull()?.let { str ->
                        BusStop.ArrivalInfo().also { ai ->
                            ai.busNumber = str
                            ai.state = BusStop.ArrivalInfo.State.arrived
                        }.also { ai ->
                            it.arrivalInfos.add(ai)
                        }
                    }
                }
                stopsPerLink.add(stop)
            }

            // Stops are only merged after a link's whole array is read.
            stops.addAll(stopsPerLink)
        }

        exceptionToReturn?.let { return Result(it) }
        return Result(BusStops(stops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Stop lists already hold bus positions, so the route's arrival infos are the stop list
        // itself.
        return loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Same precondition as loadBusStopsOf: no routeID, no request.
        val id = route.routeID ?: return Result(RouteException())

        val json = """{"routeCd": "$id"}"""
        val headers = mapOf("Content-Type" to "application/json")
        val response = HTTPRequestUtility.getInstance().requestSync("https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusRouteDetail", "POST", null, json, headers, "utf-8", true)

        val text = response.value
        var exception = response.exception
        if (exception == null && text == null) exception = ResponseStringIsNullException()
        val root: Response<JsonArray> = if (text == null) {
            Response(null, exception ?: UnknownHTTPException())
        } else {
            try {
                val array = JsonParser.parseString(text)?.asJsonArray
                if (array != null)
                    Response(array)
                else
                    Response(null, JSONException())
            } catch (e: Exception) {
                Response(null, e)
            }
        }

        root.exception?.let {
            return Result(it)
        }

        val results = mutableListOf<InfoElement>()
        val elements = root.value!!
        for (element in elements) {
            val rootObject = element.asJsonObject
            // Six TimeElements are added per entry, one for each direction and day, even when both
            // times are null. Interval elements below appear only when their field holds an integer.
            val originStart = rootObject.get("originStart")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val originEnd = rootObject.get("originEnd")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(originStart, originEnd, From.startingPoint, DayCondition.weekday))
            val originStartSat = rootObject.get("originStartSat")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val originEndSat = rootObject.get("originEndSat")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(originStartSat, originEndSat, From.startingPoint, DayCondition.saturday))
            val originStartSun = rootObject.get("originStartSun")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val originEndSun = rootObject.get("originEndSun")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(originStartSun, originEndSun, From.startingPoint, DayCondition.sunday))

            // The turn fields give the same three day sets as the origin fields, but measured from
            // the ending point.
            val turnStart = rootObject.get("turnStart")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val turnEnd = rootObject.get("turnEnd")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(turnStart, turnEnd, From.endingPoint, DayCondition.weekday))
            val turnStartSat = rootObject.get("turnStartSat")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val turnEndSat = rootObject.get("turnEndSat")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(turnStartSat, turnEndSat, From.endingPoint, DayCondition.saturday))
            val turnStartSun = rootObject.get("turnStartSun")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            val turnEndSun = rootObject.get("turnEndSun")?.runCatching { asString }?.getOrNull()?.toMillisecondsOrNull()
            results.add(TimeElement(turnStartSun, turnEndSun, From.endingPoint, DayCondition.sunday))

            // Intervals are given in minutes
            rootObject.get("alloInterval")?.runCatching { asString }?.getOrNull()?.toIntOrNull()?.let { results.add(IntervalElement((it * 60000).toLong(), condition = DayCondition.weekday)) }
            // Minutes become milliseconds through 60000, e.g. "15" gives 900000; a non-integer
            // string such as "15.5" fails toIntOrNull and adds nothing.
            rootObject.get("alloIntervalSat")?.runCatching { asString }?.getOrNull()?.toIntOrNull()?.let { results.add(IntervalElement((it * 60000).toLong(), condition = DayCondition.saturday)) }
            rootObject.get("alloIntervalSun")?.runCatching { asString }?.getOrNull()?.toIntOrNull()?.let { results.add(IntervalElement((it * 60000).toLong(), condition = DayCondition.sunday)) }
        }

        // For each array entry the list holds its six time elements followed by up to three
        // intervals, entries kept in reply order.
        return Result(results)
    }

    /**
     * All three flags are true because arrival data arrives with the route and stop loads rather
     * than through a separate call.
     */
    override fun isBusStopsArrivalInfosAvailable() = true
    override fun isRoutesContainsArrivalInfos() = true
    override fun isBusStopsContainsArrivalInfos() = true
}
