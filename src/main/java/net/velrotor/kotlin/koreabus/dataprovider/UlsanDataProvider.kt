/*
 * Fetches Ulsan bus data by POSTing JSON queries to the its.ulsan.kr list endpoint and maps the
 * returned "rows" into Route, BusStop and TimeElement models. Each query names a service and
 * method in its body, is sent synchronously through HTTPRequestUtility, and has its response
 * string parsed into a JsonObject. A transport failure, null body or unparsable JSON ends the call
 * early with a Result holding that exception. Fields inside a row are read through runCatching, so
 * a missing or mistyped field becomes null instead of failing the whole list. The arrival lookups
 * reuse the route and stop loaders, because those responses are mapped with arrival data already
 * attached.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * Holds no fields, so each call builds its own request and calls can run in any order.
 */
class UlsanDataProvider : DataProvider {
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // The short stop ID is the only key this query takes; without it the method returns
        // BusStopException before any request is made.
        val shortBusStopID = busStop.shortBusStopID ?: return Result(BusStopException())
        // The stop ID is placed as a quoted string value of bnodeId, and paging is set to false in
        // the request.
        val body = """{"postData":{"serviceName":"routeStationService","methodName":"getRouteStationList","paging":false},"record":{"bnodeId":"$shortBusStopID"},"sorting":[]}"""
        val header = mapOf("Content-type" to "application/json; charset=UTF-8")
        // requestSync blocks the calling thread until the response or failure is available.
        val response = HTTPRequestUtility.getInstance()
            .requestSync("https://its.ulsan.kr/mpng/getList.json", "POST", null, body, header, "utf-8", true)
        val responseString = response.value
        val exception = response.exception
        // The error order is as follows: a body that fails to parse becomes JSONException and a
        // thrown parse error is kept as is. A transport exception is used only when the body is
        // null, and ResponseStringIsNullException is used when neither is present. Any exception
        // then returns from the method, so value is non-null past this point.
        val responseJSONObject: JsonObject =
            (if (responseString != null) try {
                responseString.toJsonObjectOrNull()?.let {
                    HTTPRequestUtility.Response<JsonObject>(it, null)
                } ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(null, e)
            }
            else {
                HTTPRequestUtility.Response<JsonObject>(null, exception ?: ResponseStringIsNullException())
            }).let { it.exception?.let { e -> return Result(e) } ?: it.value!! }

        // A missing or non-array "rows" yields an empty route list rather than an error.
        val rows = responseJSONObject["rows"]?.runCatching { asJsonArray }?.getOrNull()
        val routes = if (rows != null) {
            rows.map {
                it.asJsonObject.run {
                    Route().also { route ->
                        val brttype = get("brttype")?.runCatching { asString }?.getOrNull()
                        route.area = Area.ULSAN
                        route.routeID = get("brtId")?.runCatching { asString }?.getOrNull()
                        route.name = get("brtname")?.runCatching { asString }?.getOrNull()
                        // An unknown or missing brttype leaves the route type null.
                        route.type = brttype?.let { StaticValue.ulsanRouteTypeMap[it] }
                        route.firstBusStopName = get("stopstname")?.runCatching { asString }?.getOrNull()
                        route.lastBusStopName = get("stopedname")?.runCatching { asString }?.getOrNull()
                        // Defaults to 0 so that a missing stop node skips the countdown branch
                        // below.
                        val bnodeId = get("bnodeId")?.runCatching { asInt }?.getOrNull() ?: 0
                        val bopStat = get("bopStat")?.runCatching { asInt }?.getOrNull()
                        val remainStop = get("remainStop")?.runCatching { asInt }?.getOrNull()
                        (get("remainTime")?.runCatching { asInt }?.getOrNull())?.also {
                            when {
                                // remainTime carries the scheduled start time in this case
                                bopStat == 1 && remainStop == 1 -> {
                                    // Pads to four digits before parsing, so a remainTime of 530
                                    // becomes "0530".
                                    val timeString = it.toString().padStart(4, '0')
                                    route.arrivalInfos.add(Route.ArrivalInfo().apply {
                                        scheduledTimeToStart = timeString.toMillisecondsOrNull()
                                    })
                                }
                                // Otherwise remainTime is taken as seconds: 95 sets
                                // willArriveSoon, while 120 does not. If neither case matches, the
                                // route gets no arrival entry.
                                bnodeId != 0 ->
                                    route.arrivalInfos.add(Route.ArrivalInfo().apply {
                                        estimatedSeconds = it
                                        willArriveSoon = it < 120
                                    })
                            }
                        }
                    }
                }
            }
        } else listOf()
        return Result(Routes(routes.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Same request as loadRoutesOf, because its routes already carry arrival entries.
        return this.loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Ulsan has no per-route-at-stop query here, so this always fails.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A missing routeID returns RouteException. The ID is inserted unquoted as a JSON number,
        // and results are sorted by pntSqno ascending, which keeps stops in that order.
        val routeID = route.routeID ?: return Result(RouteException())
        val body =
            """{"postData":{"serviceName":"routeStationService","methodName":"getGridList","paging":false},"record":{"routeId":$routeID},"sorting":[{"column":"pntSqno","order":"asc"}]}"""
        val header = mapOf("Content-type" to "application/json; charset=UTF-8")
        val response = HTTPRequestUtility.getInstance()
            .requestSync("https://its.ulsan.kr/mpng/getList.json", "POST", null, body, header, "utf-8", true)
        val responseString = response.value
        val exception = response.exception
        val responseJSONObject: JsonObject =
            (if (responseString != null) try {
                responseString.toJsonObjectOrNull()?.let {
                    HTTPRequestUtility.Response<JsonObject>(it, null)
                } ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(null, e)
            }
            else {
                HTTPRequestUtility.Response<JsonObject>(null, exception ?: ResponseStringIsNullException())
            }).let { it.exception?.let { e -> return Result(e) } ?: it.value!! }

        val rows = responseJSONObject["rows"]?.runCatching { asJsonArray }?.getOrNull()
        val busStops = if (rows != null) {
            rows.map {
                it.asJsonObject.run {
                    BusStop().also { busStop ->
                        busStop.area = Area.ULSAN
                        // The Long is nullable, so a missing or non-numeric stopid gives a null
                        // busStopID. The same happens to shortBusStopID on the next line.
                        busStop.busStopID = get("stopid")?.runCatching { asLong }?.getOrNull()?.toString()
                        busStop.shortBusStopID = get("stopserviceid")?.runCatching { asLong }?.getOrNull()?.toString()
                        busStop.name = get("stopname")?.runCatching { asString }?.getOrNull()
                        busStop.longitude = get("stopx2")?.runCatching { asDouble }?.getOrNull()
                        busStop.latitude = get("stopy2")?.runCatching { asDouble }?.getOrNull()
                        get("busno")?.runCatching { asString }?.getOrNull()?.also {
                            busStop.arrivalInfos.add(
                                BusStop.ArrivalInfo().apply {
                                    state = BusStop.ArrivalInfo.State.arrived
                                    busNumber = it
                                }
                            )
                        }
                    }
                }
            }
        } else listOf()
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Reuses the stop list because each stop may hold an arrived-bus entry.
        return this.loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())
        // The timetable query needs fields from route.meta. Without meta the call returns
        // NotSupportedException.
        val meta = route.meta ?: return Result(NotSupportedException())
        // Missing meta fields fall back to an empty string or 0 and are still sent.
        val routeNumber = meta["brtno"]?.runCatching { asString }?.getOrNull() ?: ""
        val direction = meta["brtdirection"]?.runCatching { asString }?.getOrNull() ?: ""
        val routeClass = meta["brtclass"]?.runCatching { asInt }?.getOrNull() ?: 0

        val infos = mutableListOf<TimeElement>()
        // Runs three sequential queries with dywkVal 2, 7 and 1. These map below to weekday,
        // saturday and sunday, and that order is the order of the returned list.
        listOf(2, 7, 1).forEach {
            val body =
                """{"postData":{"serviceName":"routeBusService","methodName":"getBusTimeInfo","brtNo":"$routeNumber","bttDirection":"$direction","brtId":$routeID,"brtClass":$routeClass,"dywkVal":$it}}"""
            val header = mapOf("Content-type" to "application/json; charset=UTF-8")
            val response = HTTPRequestUtility.getInstance()
                .requestSync("https://its.ulsan.kr/mpng/getList.json", "POST", null, body, header, "utf-8", true)
            val responseString = response.value
            val exception = response.exception
            val responseJSONObject: JsonObject? =
                (if (responseString != null) try {
                    responseString.toJsonObjectOrNull()?.let {
                        HTTPRequestUtility.Response<JsonObject>(it, null)
                    } ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
                else {
                    HTTPRequestUtility.Response<JsonObject>(null, exception ?: ResponseStringIsNullException())
                }).let { info -> info.exception?.let { e -> return Result(e) }; info.value }

            // The first and last rows' bttStarttime are used as the first and last departure
            // times. Empty rows give null for both, and a single row gives the same value twice.
            val firstRow = responseJSONObject?.get("rows")?.runCatching { asJsonArray }?.getOrNull()
                ?.firstOrNull()?.asJsonObject?.get("bttStarttime")?.runCatching { asString }?.getOrNull()
                ?.toMillisecondsOrNull()
            val lastRow = responseJSONObject?.get("rows")?.runCatching { asJsonArray }?.getOrNull()
                ?.lastOrNull()?.asJsonObject?.get("bttStarttime")?.runCatching { asString }?.getOrNull()
                ?.toMillisecondsOrNull()

            // The when covers exactly the three dywkVal values iterated above.
            infos.add(TimeElement(firstRow, lastRow).also { element ->
                when (it) {
                    2 -> element.condition = DayCondition.weekday
                    7 -> element.condition = DayCondition.saturday
                    1 -> element.condition = DayCondition.sunday
                }
            })
        }
        return Result(infos)
    }

    /**
     * The flags are all true, matching the arrival entries that the route and stop loaders attach.
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isRoutesContainsArrivalInfos(): Boolean = true
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
}
