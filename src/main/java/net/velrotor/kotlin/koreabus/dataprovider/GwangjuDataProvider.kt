/*
 * Fetches bus data for the Gwangju area over HTTP and turns the JSON replies into the shared
 * `Route`, `BusStop` and `InfoElement` models behind the `DataProvider` interface. Each loader
 * follows the same path: it checks the needed ID, sends a synchronous request, passes the raw
 * reply through `parseJsonObject`, takes the `list` or `detail` member, and maps each item field
 * by field. Every field read sits in its own try block, so a missing or mistyped field leaves that
 * property at its default and does not drop the item. Arrival data for a single route at a single
 * stop is not offered and returns `NotSupportedException`.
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
import net.velrotor.kotlin.koreabus.model.DurationElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class GwangjuDataProvider: DataProvider {
    /**
     * Arrival data comes from stop and route queries, not from the route list itself, which is
     * what these three flags report to callers.
     */
    override fun isRoutesContainsArrivalInfos():Boolean = false
    override fun isBusStopsArrivalInfosAvailable():Boolean = true
    override fun isBusStopsContainsArrivalInfos():Boolean = true

    /**
     * Builds a route from one JSON item, always tagged as Gwangju. `LINE_KIND` is read as an int
     * and looked up by its string form, so a kind of 3 looks up key "3"; an unknown kind leaves
     * `type` null.
     */
    private fun routeFrom(item: JsonObject): Route {
        var route = Route()
        route.area = Area.GWANGJU

        try { route.routeID = item.get("LINE_ID").asLong.toString() } catch (exception: Exception) {}
        try { route.name = item.get("LINE_NAME").asString } catch (exception: Exception) {}
        try { route.firstBusStopName = item.get("DIR_START").asString } catch (exception: Exception) {}
        try { route.lastBusStopName = item.get("DIR_END").asString } catch (exception: Exception) {}
        try {
            item.get("LINE_KIND").asInt?.let {
                route.type = StaticValue.gwangjuRouteTypeMap[it.toString()]
            }
        } catch (exception: Exception) {}

        return route
    }

    /**
     * Returns either a parsed root or an exception, never both. A non-null reply is parsed even
     * when the request reported an error, and a successful parse wins over that error. A reply
     * that is not a JSON object becomes `JSONException`. A null reply keeps the request error or
     * becomes `ResponseStringIsNullException`.
     */
    private fun parseJsonObject(value: String?, requestException: Exception?): HTTPRequestUtility.Response<JsonObject> {
        var exception = requestException

        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }

        if (value != null) {
            try {
                val root = value.toJsonObjectOrNull()

                if (root != null) {
                    return HTTPRequestUtility.Response(root)
                }

                exception = JSONException()
            } catch (e: Exception) {
                exception = e
            }
        }

        // Callers unwrap `root` with `!!` once the exception is null, which relies on this method
        // setting the exception on every path that does not return a root.
        return HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
    }

    /**
     * Called with a `JsonObject`, this member is chosen over the standard `listOf`. It yields null
     * when `list` is absent or not an array, and callers then return an empty collection rather
     * than an error.
     */
    private fun listOf(root: JsonObject): JsonArray? {
        try {
            return root.get("list").asJsonArray
        } catch (exception: Exception) {}
        return null
    }

    /**
     * Lists the routes serving a stop. A stop without an ID fails at once with `BusStopException`,
     * before any request.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val url = "http://bus.gwangju.go.kr/busmap/lineSearchListTemp2"

        val map = mapOf(
                "BUSSTOP_ID" to busStopID
        )

        // `mapOf` never returns null, so the request is always sent as POST with the stop ID as
        // its parameter.
        var methodName = "GET"
        if (map != null) {
            methodName = "POST"
        }

        val (value, requestException) = HTTPRequestUtility.instance.requestSync(url, methodName, map, null, null, "utf-8", true)
        val (root, parsingException) = parseJsonObject(value, requestException)
        parsingException?.let { return Result(it) }
        val array = listOf(root!!) ?: return Result(Routes(mutableListOf()))

        var routes = mutableListOf<Route>()

        array.forEach {
            // An item that is not a JSON object throws here, because this line is not guarded.
            val item = it.asJsonObject
            val route = routeFrom(item)
            routes.add(route)
        }


        return Result(Routes(routes))
    }

    /**
     * Returns one route per reply item, each carrying exactly one arrival entry built from that
     * item. The stop ID goes in the query string of a GET request, unlike the POST used by the
     * other loaders.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val url = "http://bus.gwangju.go.kr/busmap/lineStationArriveInfoListTemp2?BUSSTOP_ID=" + busStopID

        val (value, requestException) = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val (root, parsingException) = parseJsonObject(value, requestException)
        parsingException?.let { return Result(it) }
        val array = listOf(root!!) ?: return Result(Routes(mutableListOf()))

        var routes = mutableListOf<Route>()

        array.forEach {
            val item = it.asJsonObject
            val route = routeFrom(item)
            val arrivalInfos = route.arrivalInfos

            val arrivalInfo = Route.ArrivalInfo()

            val arriveFlag = try {
                item.get("ARRIVE_FLAG").asInt
            } catch (exception: Exception) {
                null
            }
            // A flag of 1 marks the bus as arriving soon and skips the remaining time entirely.
            // For any other value, or a missing one, `REMAIN_MIN` is converted to seconds, so 4
            // minutes gives 240.
            if (arriveFlag == 1) {
                arrivalInfo.willArriveSoon = true
            } else {
                try {
                    item.get("REMAIN_MIN").asInt?.let {
                        arrivalInfo.estimatedSeconds = 60 * it
                    }
                } catch (exception: Exception) {}
            }

            try {
                item.get("LOW_BUS").asInt?.let {
                    if (it == 1) {
                        arrivalInfo.lowBus = true
                    }
                }
            } catch (exception: Exception) {}

            try {
                item.get("REMAIN_STOP").asInt?.let {
                    arrivalInfo.estimatedBusStopCount = it
                }
            } catch (exception: Exception) {}

            try {
                // The bus's current stop is set only by name, with no ID. The value "999" is
                // skipped and leaves `currentBusStop` unset.
                item.get("BUSSTOP_NAME").asString?.let {
                    if (it != "999") {
                        val busStop = BusStop()
                        busStop.area = Area.GWANGJU
                        busStop.name = it
                        arrivalInfo.currentBusStop = busStop
                    }
                }
            } catch (exception: Exception) {}

            try {
                item.get("DIR_END").asString?.let {
                    arrivalInfo.direction = it
                }
            } catch (exception: Exception) {}

            // `arrivalInfos` is the list held by `route`, so adding here fills the route that goes
            // into the result.
            arrivalInfos.add(arrivalInfo)

            routes.add(route)
        }

        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<MutableList<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    /**
     * Lists the stops along a route in reply order. A stop where a vehicle is reported also gets
     * an arrival entry, so the same result serves as the route's arrival data.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())
        val url = "http://bus.gwangju.go.kr/busmap/busLocationListTemp2"


        val map = mapOf(
                "LINE_ID" to routeID
        )

        var methodName = "GET"
        if (map != null) {
            methodName = "POST"
        }

        val (value, requestException) = HTTPRequestUtility.instance.requestSync(url, methodName, map, null, null, "utf-8", true)
        val (root, parsingException) = parseJsonObject(value, requestException)
        parsingException?.let { return Result(it) }
        val array = listOf(root!!) ?: return Result(BusStops(mutableListOf()))

        var busStops = mutableListOf<BusStop>()

        array.forEach {
            val item = it.asJsonObject

            val busStop = BusStop()
            busStop.area = Area.GWANGJU
            try { busStop.busStopID = item.get("BUSSTOP_ID").asLong.toString() } catch (exception: Exception) {}

            // `ARS_ID` may be absent or JSON null, and both cases leave `shortBusStopID` unset.
            val arsID = item.get("ARS_ID")
            if (arsID != null && !arsID.isJsonNull) {
                busStop.shortBusStopID = arsID.asString ?: arsID.asLong.toString()
            }

            try { busStop.name = item.get("BUSSTOP_NAME").asString } catch (exception: Exception) {}
            try { busStop.longitude = item.get("LONGITUDE").asDouble } catch (exception: Exception) {}
            try { busStop.latitude = item.get("LATITUDE").asDouble } catch (exception: Exception) {}

            var carNo: String? = null
            try {
                carNo = item.get("CARNO").asString
            } catch (exception: Exception) {}


            // Only the presence of a car number decides whether a vehicle is at this stop. Its
            // state is always `arrived`.
            if (carNo != null) {
                val arrivalInfo = BusStop.ArrivalInfo()
                arrivalInfo.state = BusStop.ArrivalInfo.State.arrived

                try {
                    item.get("CURR_STATUS").asInt?.let {
                        // The bus number is shown only for status values 1 to 7 other than 6. For
                        // example, 3 shows it, while 6 or 0 leave the entry without a number.
                        if (it in 1..7 && it != 6 && it != 8) {
                            arrivalInfo.busNumber = carNo
                        }
                    }
                } catch (exception: Exception) {}

                try {
                    // `CARDY` arrives as a string. "1" marks a low-floor bus, and non-numeric text
                    // is ignored.
                    item.get("CARDY").asString?.toIntOrNull()?.let {
                        if (it == 1) {
                            arrivalInfo.lowBus = true
                        }
                    }
                } catch (exception: Exception) {}


                busStop.arrivalInfos.add(arrivalInfo)
            }

            busStops.add(busStop)
        }

        return Result(BusStops(busStops))
    }

    /**
     * Route arrival data is the stop list itself, because `loadBusStopsOf` already attaches the
     * vehicles to their stops.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

    /**
     * Builds the info panel for a route from the `detail` object. Elements are added in a fixed
     * order: duration, interval, service hours, then company, and each appears only when its data
     * is present or valid.
     */
    override fun loadInfoOf(route: Route): Result<MutableList<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())
        val url = "http://bus.gwangju.go.kr/busmap/lineDetailTemp2"

        val map = mapOf(
                "LINE_ID" to routeID
        )

        var methodName = "GET"
        if (map != null) {
            methodName = "POST"
        }

        val (value, requestException) = HTTPRequestUtility.instance.requestSync(url, methodName, map, null, null, "utf-8", true)
        val (root, parsingException) = parseJsonObject(value, requestException)
        parsingException?.let { return Result(it) }
        val jsonItem = try {
            root!!.get("detail").asJsonObject
        } catch (exception: Exception) {
            null
        } ?: return Result(net.velrotor.kotlin.koreabus.JSONException())

        val elements = mutableListOf<InfoElement>()
        try {
            jsonItem.get("RUN_TIME").asString
        } catch (exception: Exception) {
            null
        }?.let {
            // The leading prefix is removed before parsing, so only the time text reaches
            // `parseToMilliseconds`.
            elements.add(DurationElement(it.removePrefix("약").parseToMilliseconds()))
        }

        try {
            jsonItem.get("RUN_INTERVAL").asString
        } catch (exception: Exception) {
            null
        }?.let {
            elements.add(IntervalElement().parseMinMax(it))
        }


        // First and last run times fill one element. Unparseable times become null, and `isValid`
        // then decides whether the element is kept.
        val timeElement = TimeElement()
        try {
            jsonItem.get("FIRST_RUN_TIME").asString?.let {
                timeElement.startTime = it.toMillisecondsOrNull()
            }
        } catch (exception: Exception) {}

        try {
            jsonItem.get("LAST_RUN_TIME").asString?.let {
                timeElement.endTime = it.toMillisecondsOrNull()
            }
        } catch (exception: Exception) {}

        if (timeElement.isValid()) {
            elements.add(timeElement)
        }

        var companyElement = CompanyElement()
        try {
            jsonItem.get("COMP_NAME").asString?.let {
                // Multiple companies or phone numbers arrive joined by line-break markup, which
                // becomes a comma list. For example, "A <br />B" becomes "A, B".
                companyElement.name = it.replace(" <br />", ", ")
            }
        } catch (exception: Exception) {}

        try {
            jsonItem.get("TEL_NO").asString?.let {
                companyElement.phoneNumber = it.replace(" <br />", ", ")
            }
        } catch (exception: Exception) {}

        if (companyElement.isValid()) {
            elements.add(companyElement)
        }
        return Result(elements)
    }
}
