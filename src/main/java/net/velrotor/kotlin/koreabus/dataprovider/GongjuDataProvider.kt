/*
 * Fetches bus data from the Gongju city web service and maps its JSON replies into Route and
 * BusStop models. Each loader builds a URL from an ID and requests it synchronously. A null body,
 * a JSON parse failure or a transport error becomes an error Result; otherwise the loader reads
 * the array at data.result. The companion builders turn one JSON item into a Route or BusStop.
 * loadRoutesOf also attaches arrival details to each Route, and loadInfoOf reads back the timing
 * fields that createRoute stores in meta; the class keeps no state between calls.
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
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class GongjuDataProvider : DataProvider {
    companion object {
        /**
         * Every field is read inside runCatching, so a missing key or a value of the wrong JSON
         * type leaves that property null instead of throwing. routeId is read as an int and then
         * stored as a string.
         */
        fun createRoute(item: JsonObject) = Route().apply {
            area                = Area.GONGJU
            routeID             = item.run { get("routeId") }?.runCatching { asInt }?.getOrNull()?.toString()
            name                = item.run { get("routeNm") }?.runCatching { asString }?.getOrNull()
            firstBusStopName    = item.run { get("stStopName") }?.runCatching { asString }?.getOrNull()
            lastBusStopName     = item.run { get("edStopName") }?.runCatching { asString }?.getOrNull()

            val routeExplain : String? = item.run { get("routeExplain") }?.runCatching { asString }?.getOrNull()
            // Strips the route name from the front of routeExplain, so name "100" and routeExplain
            // "100 Station" give " Station", with the leading space kept. This runs before the
            // routeDirection suffix is appended to name, because the suffix would stop the prefix
            // from matching.
            direction = run {
                val thisRouteName = name
                if(thisRouteName != null && routeExplain != null && routeExplain.startsWith(thisRouteName)) routeExplain.substring(thisRouteName.length)
                else routeExplain
            }

            // Only codes "1", "2" and "3" append a suffix to name; any other value or a missing
            // field leaves name unchanged.
            item.run { get("routeDirection") }?.runCatching { asString }?.getOrNull()?.run {
                when(this) {
                    "1" -> name += "(상행)"
                    "2" -> name += "(하행)"
                    "3" -> name += "(순환)"
                }
            }

            // Only timing fields present in the item are stored. loadInfoOf later reads startTime,
            // endTime and tallocTime from this object.
            meta = JsonObject().apply {
                val startTime = item.run { get("startTime") }?.runCatching { asString }?.getOrNull()
                val endTime = item.run { get("endTime") }?.runCatching { asString }?.getOrNull()
                val allocTime = item.run { get("allocTime") }?.runCatching { asString }?.getOrNull()
                val tallocTime = item.run { get("tallocTime") }?.runCatching { asString }?.getOrNull()

                startTime?.let { addProperty("startTime", it) }
                endTime?.let { addProperty("endTime", it) }
                allocTime?.let { addProperty("allocTime", it) }
                tallocTime?.let { addProperty("tallocTime", it) }
            }
        }

        /**
         * Builds a stop from one item of the route-detail list. busStopID comes from the numeric
         * stopId, converted to a string.
         */
        fun createBusStop(item: JsonObject) = BusStop().apply {
            area = Area.GONGJU
            busStopID = item.run { get("stopId") }?.runCatching { asInt }?.getOrNull()?.toString()
            shortBusStopID = item.run { get("serviceId") }?.runCatching { asString }?.getOrNull()
            name = item.run { get("stopName") }?.runCatching { asString }?.getOrNull()
            latitude = item.run { get("lat") }?.runCatching{ asDouble }?.getOrNull()
            longitude = item.run { get("lng") }?.runCatching{ asDouble }?.getOrNull()
            // When serviceId is empty, "없음" or "0", the full busStopID is used as the short ID
            // instead.
            if(String.isEmpty(shortBusStopID) || shortBusStopID == "없음" || shortBusStopID == "0") shortBusStopID = busStopID
        }
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Without an ID no request is made and a BusStopException result is returned.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val routesURL = "https://its.gongju.go.kr/bus-info/bus-stop-route-list?stopId=$busStopID"

        var (value, exception) = HTTPRequestUtility
            .getInstance()
            .requestSync(routesURL, "GET", null, null, null, "utf-8", true)
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        val (json, parseException) = if (value != null) {
            try {
                value.toJsonObjectOrNull()?.let { HTTPRequestUtility.Response(it, null) }
                    ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(null, e)
            }
        } else HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        parseException?.let { return Result(it) }

        // A missing or mistyped data or result field gives an empty route list rather than an
        // error.
        val routes = json!!["data"]?.runCatching { asJsonObject }?.getOrNull()?.let {
            it["result"]?.runCatching { asJsonArray }?.getOrNull()?.map {
                val routeJsonObj = it.asJsonObject

                val route = createRoute(routeJsonObj)

                // provideCode chooses the arrival state. With 1, provideType is parsed as a
                // scheduled start time; with 2, the bus is marked ready to start. Otherwise, text
                // containing "잠시" marks the bus as arriving soon, and any other text parsed as
                // minutes is stored in seconds, so "5" becomes 300.
                val arrivalBusStopID            = routeJsonObj.run { get("provideCode"              )}?.runCatching { asInt }?.getOrNull()
                val remainMinutesStr            = routeJsonObj.run { get("provideType"              )}?.runCatching { asString }?.getOrNull()
                val currentBusStopName          = routeJsonObj.run { get("lastStopName"             )}?.runCatching { asString }?.getOrNull()
                val remainBusStopCount          = routeJsonObj.run { get("rstop"                    )}?.runCatching { asString }?.getOrNull()?.trim()

                val ai = Route.ArrivalInfo()
                var arrivalInfo: Route.ArrivalInfo? = ai

                ai.currentBusStop = BusStop().apply {
                    area = Area.GONGJU
                    name = currentBusStopName
                }

                if(arrivalBusStopID == 1) ai.scheduledTimeToStart = remainMinutesStr?.toMillisecondsOrNull()
                else if(arrivalBusStopID == 2) ai.readyToStart = true
                else if(remainMinutesStr != null && remainMinutesStr.contains("잠시")) ai.willArriveSoon = true
                else remainMinutesStr?.toIntOrNullAdvanced()?.let { ai.estimatedSeconds = it * 60 }

                if(remainMinutesStr != null && remainMinutesStr.contains("없음")) arrivalInfo = null

                // An rstop ending in "전" is turned into a stop count from the text before that
                // suffix. Any other rstop text is kept as a "현위치:" note in additionalComponents.
                if(remainBusStopCount?.endsWith("전") == true) {
                    arrivalInfo?.estimatedBusStopCount = remainBusStopCount.substringBefore("전").toIntOrNullAdvanced()
                } else remainBusStopCount?.let { arrivalInfo?.additionalComponents?.add("현위치: $it") }

                arrivalInfo?.let { route.arrivalInfos.add(it) }

                return@map route
            }?.toMutableList()
        } ?: ArrayList()

        return Result(Routes(routes))
    }

    /**
     * Stop arrivals come from the same request as the routes, which matches
     * isRoutesContainsArrivalInfos returning true.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    /**
     * Arrivals of a single route at a single stop are not offered; the call always returns
     * NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Without a route ID, returns a RouteException result and makes no request.
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://its.gongju.go.kr/bus-info/bus-route-detail-list?routeId=$routeID"
        // Request, null-body and parse handling follow the same steps as in loadRoutesOf.
        var (value, exception) = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        val (json, parseException) = if (value != null) {
            try {
                value.toJsonObjectOrNull()?.let { HTTPRequestUtility.Response(it, null) }
                    ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(null, e)
            }
        } else HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        parseException?.let { return Result(it) }

        // Each result item goes through createBusStop; a missing data or result field yields an
        // empty list.
        val busStops = json!!.run { get("data") }?.runCatching { asJsonObject }?.getOrNull()?.run {
            get("result")?.runCatching { asJsonArray }?.getOrNull()
        }?.map {
            createBusStop(it.asJsonObject)
        }?.toMutableList() ?: ArrayList()

        return Result(BusStops(busStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())

        // Uses the same request and error handling, but against the bus location list.
        val url = "https://its.gongju.go.kr/bus-info/bus-location-list?routeId=$routeID"
        var (value, exception) = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        val (json, parseException) = if (value != null) {
            try {
                value.toJsonObjectOrNull()?.let { HTTPRequestUtility.Response(it, null) }
                    ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(null, e)
            }
        } else HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        parseException?.let { return Result(it) }

        // Each result item is one bus position and becomes a BusStop holding only its stopId and
        // one arrived entry with the plate number. Stops with no bus do not appear in the list.
        val locations = json!!.run{ get("data") }?.runCatching { asJsonObject }?.getOrNull()?.run {
            get("result")?.runCatching { asJsonArray }?.getOrNull()
        }?.map {
            val jsonObj = it.asJsonObject

            val busStop = BusStop().apply {
                area        = Area.GONGJU
                busStopID   = jsonObj.run { get("stopId") }?.runCatching { asInt }?.getOrNull()?.toString()
                arrivalInfos.add(
                    BusStop.ArrivalInfo().apply {
                        state = BusStop.ArrivalInfo.State.arrived
                        busNumber = jsonObj.run { get("plateNo") }?.runCatching { asString }?.getOrNull()
                    }
                )
            }

            return@map busStop
        }?.toMutableList() ?: ArrayList()

        return Result(BusStops(locations))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without meta returns a Result carrying null instead of an exception.
        val meta = route.meta ?: return Result(null)
        val startTime       = meta.run { get("startTime") }?.runCatching { asString }?.getOrNull()
        val endTime         = meta.run { get("endTime") }?.runCatching { asString }?.getOrNull()
        val tallocTime      = meta.run { get("tallocTime") }?.runCatching { asString }?.getOrNull()

        val infos = ArrayList<InfoElement>()

        // A TimeElement is always added, even when both times are missing or cannot be parsed.
        infos.add(TimeElement(startTime?.toMillisecondsOrNull(), endTime?.toMillisecondsOrNull()))

        // tallocTime is split on commas and each piece is parsed separately, so "a,b" adds two
        // CountElements.
        tallocTime?.split(",")?.forEach {
            infos.add(CountElement().parse(it))
        }

        return Result(infos)
    }

    /**
     * Capability flags: stop arrivals can be loaded, but stop lists carry none, while route lists
     * from loadRoutesOf do carry arrivals.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = false
    override fun isRoutesContainsArrivalInfos(): Boolean = true
}
