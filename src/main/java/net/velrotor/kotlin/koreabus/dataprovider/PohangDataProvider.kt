/*
 * Loads bus data for Pohang by POSTing to the city's bus endpoints and mapping the JSON replies
 * onto Route, BusStop and InfoElement models. Each loader sends a synchronous request and turns
 * the reply into either a parsed JsonObject or an exception, which it returns as a failed Result.
 * It then reads fields through helpers that turn unreadable values into null. The arrival-info
 * overloads reuse the route and bus-stop loaders, whose replies already carry arrival data, and
 * loadBusStopsOf and loadInfoOf query the same endpoint but read different keys.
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
import net.velrotor.kotlin.koreabus.model.DataObject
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
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

// Read a JSON element as the given type, or null when it cannot be read that way.
private fun JsonElement.asStringOrNull(): String? = try { asString } catch (e: Exception) { null }
private fun JsonElement.asJsonArrayOrNull(): JsonArray? = try { asJsonArray } catch (e: Exception) { null }
private fun JsonElement.asJsonObjectOrNull(): JsonObject? = try { asJsonObject } catch (e: Exception) { null }

/**
 * The three capability flags return true, which matches the loaders below: arrival data comes back
 * as part of the stop and route lookups rather than through a separate request.
 */
class PohangDataProvider: DataProvider {
    override fun isBusStopsArrivalInfosAvailable() = true
    override fun isRoutesContainsArrivalInfos() = true
    override fun isBusStopsContainsArrivalInfos() = true

    /**
     * Fails with BusStopException when the stop has no ID. Otherwise it builds one Route per entry
     * of the "bstopDetail2" array, and a reply without that array yields an empty Routes.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopId = busStop.busStopID ?: return Result(BusStopException())
        val response = HTTPRequestUtility.instance.requestSync(
            "https://www.pohang.go.kr/bis/getBstopDetail.do",
            "POST",
            mapOf(
                "bstopId" to busStopId
            ),
            null,
            null,
            "utf-8",
            true)

        val responseString = response.value
        // A transport exception takes precedence; a null body with no exception becomes
        // ResponseStringIsNullException; otherwise this stays null until parsing decides.
        var responseException: Exception? = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        // The run block yields a Response holding either the parsed object or an exception.
        // return@run exits early on a successful parse or a thrown parse error, while a null parse
        // records JSONException and falls through to the failure Response below.
        val jsonResponse = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let { return@run HTTPRequestUtility.Response<JsonObject>(it) }
                    responseException = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(exception = responseException ?: UnknownHTTPException())
        }

        if (jsonResponse.exception != null) {
            return Result(jsonResponse.exception!!)
        }

        val loadedRoutes = mutableListOf<Route>()
        // Each array element is read as an object whose string fields fill one Route, tagged with
        // the Pohang area.
        jsonResponse.value!!["bstopDetail2"]?.asJsonArrayOrNull()?.forEach {
            with (it as JsonObject) {
                Route().apply {
                    area = Area.POHANG
                    routeID = this@with["routeId"]?.asStringOrNull()

                    name = this@with["routeName"]?.asStringOrNull()
                    firstBusStopName = this@with["startName"]?.asStringOrNull()
                    lastBusStopName = this@with["endName"]?.asStringOrNull()
                    direction = this@with["nextBstopname"]?.asStringOrNull()

                    val originRouteTypeCode = this@with["routeType"]?.asStringOrNull()
                    // The raw code is translated through pohangRouteTypeMap; codes absent from the
                    // map leave type null and are only logged as a warning.
                    type = StaticValue.pohangRouteTypeMap[originRouteTypeCode]
                    if (type == null)
                        DataObject.log.w("pohang unknown route type code = $originRouteTypeCode, route = $this")

                    val estimatedArrivalInfo = Route.ArrivalInfo()
                    // restTime arrives in minutes and is stored as seconds, so "5" becomes 300; a
                    // non-numeric value leaves estimatedSeconds unset.
                    this@with["restTime"]?.asStringOrNull()?.toIntOrNull()?.let {
                        estimatedArrivalInfo.estimatedSeconds = it * 60
                    }

                    this@with["restBstop"]?.asStringOrNull()?.toIntOrNull()?.let {
                        estimatedArrivalInfo.estimatedBusStopCount = it
                    }

                    // The arrival info is attached only if isValid() accepts it after both fields
                    // have had their chance to be filled.
                    if (estimatedArrivalInfo.isValid())
                        this.arrivalInfos.add(estimatedArrivalInfo)

                    // Routes are compared with Route's own equals, so when an equal route is
                    // already collected, the new one is merged into that entry instead of being
                    // appended a second time.
                    if (loadedRoutes.contains(this))
                        loadedRoutes[loadedRoutes.indexOf(this)].merge(this)
                    else
                        loadedRoutes.add(this)
                }
            }
        }

        return Result(Routes(loadedRoutes.toMutableList()))
    }

    /**
     * The bus-stop detail reply already includes per-route arrival estimates, so this reuses
     * loadRoutesOf unchanged.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    /**
     * This endpoint set offers no lookup narrowed to one route at one stop, so this always fails
     * with NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    /**
     * Fails with RouteException when the route has no ID. Otherwise it maps the "busRouteDetail2"
     * array to bus stops in the order the reply lists them.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeId = route.routeID ?: return Result(RouteException())
        val response = HTTPRequestUtility.instance.requestSync(
            "https://www.pohang.go.kr/bis/getBusRoute.do",
            "POST",
            mapOf(
                "routeId" to routeId
            ),
            null,
            null,
            "utf-8",
            true)

        val responseString = response.value
        var responseException: Exception? = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        val jsonResponse = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let { return@run HTTPRequestUtility.Response<JsonObject>(it) }
                    responseException = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(exception = responseException ?: UnknownHTTPException())
        }

        if (jsonResponse.exception != null) {
            return Result(jsonResponse.exception!!)
        }

        val responseJson = jsonResponse.value!!["busRouteDetail2"]?.asJsonArrayOrNull()
        val loadedBusStops = responseJson?.map {
            with (it as JsonObject) {
                BusStop().apply {
                    area = Area.POHANG
                    busStopID = this@with["bstopId"]?.asStringOrNull()
                    shortBusStopID = this@with["sbstopId"]?.asStringOrNull()

                    name = this@with["sbstopName"]?.asStringOrNull()
                    longitude = this@with["gpsxPos"]?.asStringOrNull()?.toDoubleOrNullAdvanced()
                    latitude = this@with["gpsyPos"]?.asStringOrNull()?.toDoubleOrNullAdvanced()

                    // The comparison is case-insensitive, so "Y" or "y" in currBstopYn marks a
                    // stop where a bus currently is, recorded as an arrival info in the arrived
                    // state.
                    if (this@with["currBstopYn"]?.asStringOrNull()?.lowercase() == "y")
                        this.arrivalInfos.add(BusStop.ArrivalInfo().apply {
                            state = BusStop.ArrivalInfo.State.arrived
                        })
                }
            }
        } ?: emptyList()

        return Result(BusStops(loadedBusStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // The route stop list already flags the stops where buses are, so arrival infos for a
        // route come straight from loadBusStopsOf.
        return loadBusStopsOf(route)
    }

    /**
     * Sends the same request as loadBusStopsOf but reads the "busRouteDetail1" object. If that
     * object is missing the call fails with JSONException, unlike the list loaders, which return
     * empty results.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeId = route.routeID ?: return Result(RouteException())
        val response = HTTPRequestUtility.instance.requestSync(
            "https://www.pohang.go.kr/bis/getBusRoute.do",
            "POST",
            mapOf(
                "routeId" to routeId
            ),
            null,
            null,
            "utf-8",
            true)

        val responseString = response.value
        var responseException: Exception? = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        val jsonResponse = run {
            if (responseString != null) {
                try {
                    responseString.toJsonObjectOrNull()?.let { return@run HTTPRequestUtility.Response<JsonObject>(it) }
                    responseException = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(exception = responseException ?: UnknownHTTPException())
        }

        if (jsonResponse.exception != null) {
            return Result(jsonResponse.exception!!)
        }

        val busRouteDetail = jsonResponse.value!!["busRouteDetail1"]?.asJsonObjectOrNull() ?: return Result(JSONException())
        val routeInfos = mutableListOf<InfoElement>()
        with (busRouteDetail) {
            val firstBusStop = this["startName"]?.asStringOrNull()
            val lastBusStop = this["endName"]?.asStringOrNull()
            val firstTime = this["firstTime"]?.asStringOrNull()
            val lastTime = this["lastTime"]?.asStringOrNull()
            val interval = this["maxAlloc"]?.asStringOrNull()
            val firstLastCount = this["runCnt"]?.asStringOrNull()

            // Each element is added only when the isNotEmpty check passes for at least one of its
            // source strings, so a blank reply produces an empty list.
            if (String.isNotEmpty(firstBusStop) || String.isNotEmpty(lastBusStop))
                routeInfos.add(SectionElement(firstBusStop, lastBusStop))

            if (String.isNotEmpty(firstTime) || String.isNotEmpty(lastTime))
                // Both times go through toMillisecondsOrNull, so an unparsable first or last time
                // becomes null while the element is still added.
                routeInfos.add(TimeElement(firstTime?.toMillisecondsOrNull(), lastTime?.toMillisecondsOrNull()))

            if (String.isNotEmpty(interval))
                // maxAlloc is in minutes and becomes milliseconds, so "15" gives 15 * 60 * 1000 =
                // 900000 as the minimum interval. A non-numeric value drops the element entirely.
                interval?.toIntOrNull()?.let { routeInfos.add(IntervalElement(min = it * 60 * 1000L)) }

            if (String.isNotEmpty(firstLastCount))
                // Unlike the interval, a non-numeric runCnt still adds a CountElement, just with a
                // null count.
                routeInfos.add(CountElement(count = firstLastCount?.toIntOrNull()))
        }

        return Result(routeInfos)
    }
}
