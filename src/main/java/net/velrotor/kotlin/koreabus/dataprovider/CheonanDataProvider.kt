/*
 * Fetches Cheonan bus data by posting a stop or route ID to a web service and mapping each entry
 * of the JSON "resultList" array into Route or BusStop models. Each load method checks for its ID,
 * sends a blocking POST, turns the reply into a JsonObject with toJsonObjectResponse, and returns
 * any failure as a Result. Fields are then read with valueAs, so a missing or mistyped field
 * becomes null. Route arrival data reuses the bus stop list, and route info is built only from the
 * Route's existing meta map.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.UnsupportedEncodingException
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.urlEncoded
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * CheonanDataProvider - 천안시 데이터 프로비더
 */

/**
 * Reads the element as the requested type; null when the type is not supported or reading fails.
 */
private inline fun <reified T> JsonElement.valueAs(): T? = try {
    // Dispatches on the reified class. Each as* accessor can throw, for example asString on a
    // JsonObject or asInt on text that is not a number.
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
    // Every failure, including a type mismatch, becomes null so callers can chain with ?. and fall
    // back to defaults.
    null
}

/**
 * Parses the response string as a JsonObject, carrying over or creating the failure cause.
 */
private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
    val value = this.value
    var exception: Exception? = this.exception
    // With no body and no error, the result still carries a cause, so callers can rely on exactly
    // one of value and exception being set.
    if (exception == null && value == null)
        exception = ResponseStringIsNullException()
    if (value != null) {
        try {
            // A body that parses wins even if an earlier exception was recorded. A body that does
            // not parse replaces that exception with JSONException.
            val json = value.toJsonObjectOrNull()
            if (json != null)
                return HTTPRequestUtility.Response(json)
            exception = JSONException()
        } catch (e: Exception) {
            // A parser that throws has its exception returned directly instead of being wrapped.
            return HTTPRequestUtility.Response(exception = e)
        }
    }
    return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
}

class CheonanDataProvider: DataProvider {

    /**
     * Base URL that every endpoint and the timetable link below are appended to.
     */
    private val urlPrefix = "https://its.cheonan.go.kr/bis/"

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {

        // No request is sent without a stop ID; the caller gets a BusStopException result instead.
        if(busStop.busStopID==null)
            return Result(BusStopException())

        val url = urlPrefix+"getTransitRouteList.do"
        val postFields = mapOf("stopId" to busStop.busStopID!!)
        // The non-local return inside run leaves loadRoutesOf with the error. Otherwise value is
        // non-null, because toJsonObjectResponse sets a value only when parsing succeeded.
        val json: JsonObject = HTTPRequestUtility.getInstance().requestSync(url, "POST", postFields, null, null, "utf-8", true).toJsonObjectResponse().run {
            this.exception?.let { return Result(it) }
            return@run this.value!!
        }

        // A missing or non-array resultList yields an empty Routes list rather than an error.
        return Result(Routes(
                json["resultList"]?.valueAs<JsonArray>()?.map { it.asJsonObject.run {
                    return@run Route().apply {
                        this.area = Area.CHEONAN
                        // ROUTE_ID is read as a number and then turned into a string, so a
                        // non-numeric ID leaves routeID null.
                        this.routeID = this@run["ROUTE_ID"]?.valueAs<Long>()?.toString()
                        this.name = this@run["ROUTE_NAME"]?.valueAs<String>()
                        this.firstBusStopName = this@run["ST_STOP_NAME"]?.valueAs<String>()
                        this.lastBusStopName = this@run["ED_STOP_NAME"]?.valueAs<String>()
                    }
                } }?.toMutableList() ?: mutableListOf()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {

        if(busStop.busStopID==null)
            return Result(BusStopException())

        val url = urlPrefix+"getArrivalScheduleList.do"
        val postFields = mapOf("stopId" to busStop.busStopID!!)
        val json: JsonObject = HTTPRequestUtility.getInstance().requestSync(url, "POST", postFields, null, null, "utf-8", true).toJsonObjectResponse().run {
            this.exception?.let { return Result(it) }
            return@run this.value!!
        }


        return Result(Routes(
                json["resultList"]?.valueAs<JsonArray>()?.map { it.asJsonObject.run {
                    return@run Route().apply {
                        this.area = Area.CHEONAN
                        this.routeID = this@run["ROUTE_ID"]?.valueAs<Long>()?.toString()
                        this.name = this@run["ROUTE_NAME"]?.valueAs<String>()
                        this.direction = this@run["ROUTE_EXPLAIN"]?.valueAs<String>()
                        arrivalInfos.add(Route.ArrivalInfo().apply {
                            // RTIME is in minutes. Null or 9999 marks the bus as preparing, 0 as
                            // arriving soon, and 3 becomes estimatedSeconds 180.
                            this@run["RTIME"]?.valueAs<Int>().let {
                                when(it) {
                                    null, 9999 -> this.preparing = true
                                    0 -> this.willArriveSoon = true
                                    else -> this.estimatedSeconds = it * 60
                                }
                            }
                            // RSTOP may be null if absent, leaving the remaining-stop count
                            // unknown.
                            this.estimatedBusStopCount = this@run["RSTOP"]?.valueAs<Int>()
                            // The current stop gets only a name, not an ID, so it cannot be used
                            // for further lookups.
                            this.currentBusStop = BusStop().apply {
                                this.area = Area.CHEONAN
                                this.name = this@run["CURRENT_STOP_NAME"]?.valueAs<String>()
                            }
                            this.busNumber = this@run["PLATE_NO"]?.valueAs<String>()
                        })
                    }
                } }?.toMutableList() ?: mutableListOf()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // 지원되지 않는 기능
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {

        // Without a route ID no request is made and a RouteException result is returned.
        if(route.routeID==null)
            return Result(RouteException())

        val url = urlPrefix+"getRealtimeBusLocPopList.do"
        val postFields = mapOf("routeId" to route.routeID!!)
        val json: JsonObject = HTTPRequestUtility.getInstance().requestSync(url, "POST", postFields, null, null, "utf-8", true).toJsonObjectResponse().run {
            this.exception?.let { return Result(it) }
            return@run this.value!!
        }

        return Result(BusStops(
                json["resultList"]?.valueAs<JsonArray>()?.map { it.asJsonObject.run {
                    return@run BusStop().apply {
                        this.area = Area.CHEONAN
                        // NODE_ID fills busStopID, the field the other stop queries post as
                        // stopId.
                        this.busStopID = this@run["NODE_ID"]?.valueAs<Long>()?.toString()
                        this.shortBusStopID = this@run["SERVICE_ID"]?.valueAs<Long>()?.toString()
                        this.name = this@run["STOP_NAME"]?.valueAs<String>()
                        this.latitude = this@run["LAT"]?.valueAs<Double>()
                        this.longitude = this@run["LNG"]?.valueAs<Double>()

                        this@run["PLATE_NO"]?.valueAs<String>().let {
                            // Elvis binds tighter than >, so this reads (length or 0) > 4. A null
                            // plate gives 0 and adds nothing, while a seven-character plate adds
                            // an arrived entry for this stop.
                            if(it?.length ?: 0 > 4)
                                arrivalInfos.add(BusStop.ArrivalInfo().apply {
                                    this.state = BusStop.ArrivalInfo.State.arrived
                                    this.busNumber = it
                                    // Only the exact string "1" marks a low-floor bus; any other
                                    // value leaves lowBus at its default.
                                    this@run["LOW_FLAG"]?.valueAs<String>().let { lowFlag ->
                                        if (lowFlag == "1")
                                            this.lowBus = true
                                    }
                                })
                        }
                    }
                } }?.toMutableList() ?: mutableListOf()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // The stop list already carries the bus present at each stop, so each call sends the same
        // request as loadBusStopsOf.
        return loadBusStopsOf(route)
    }


    /**
     * Declared for Java callers, since the urlEncoded calls below may raise an encoding exception.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {

        // A route without meta yields an empty info list, not an error.
        if(route.meta==null)
            return Result(listOf())

        return Result(mutableListOf<InfoElement>()
                .apply {
                    // START_TIME and END_TIME are parsed into milliseconds. Either one becomes
                    // null when it is absent or does not parse.
                    add(TimeElement(route.meta?.get("START_TIME")?.valueAs<String>()?.toMillisecondsOrNull(), route.meta?.get("END_TIME")?.valueAs<String>()?.toMillisecondsOrNull()))
                    // ALLOC_TIME is split on spaces, and the first token ending in 회 is stripped
                    // and parsed. For example, "A 45회" gives 45, and no such token gives null.
                    add(CountElement(route.meta?.get("ALLOC_TIME")?.valueAs<String>()?.split(" ")?.firstOrNull { it.endsWith("회") }?.replace("회", "")?.toIntOrNull()))
                    // Builds the timetable link from meta fields, each URL-encoded. Missing
                    // strings become empty, and missing numbers become "0" or "0.0".
                    add(TextElement("운행시간표", this@CheonanDataProvider.urlPrefix + "showBusTimeTable.do?"+
                            "routeName=" + (route.meta?.get("ROUTE_NAME")?.valueAs<String>() ?: "").urlEncoded +
                            "&routeDirection=" + (route.meta?.get("ROUTE_DIRECTION")?.valueAs<String>() ?: "").urlEncoded +
                            "&relayAreacode=" + (route.meta?.get("RELAY_AREACODE")?.valueAs<Int>()?.toString() ?: "0").urlEncoded +
                            "&routeExplain=" + (route.meta?.get("ROUTE_EXPLAIN")?.valueAs<String>() ?: "").urlEncoded +
                            "&stName=" + (route.meta?.get("ST_STOP_NAME")?.valueAs<String>() ?: "").urlEncoded +
                            "&edName=" + (route.meta?.get("ED_STOP_NAME")?.valueAs<String>() ?: "").urlEncoded +
                            "&fstTime=" + (route.meta?.get("FST_TIME")?.valueAs<String>() ?: "").urlEncoded +
                            "&lstTime=" + (route.meta?.get("LST_TIME")?.valueAs<String>() ?: "").urlEncoded +
                            "&routeDLength=" + (route.meta?.get("ROUTE_DLENGTH")?.valueAs<Double>()?.toString() ?: "0.0").urlEncoded +
                            "&avgTime=" + (route.meta?.get("AVG_TIME")?.valueAs<Int>()?.toString() ?: "0").urlEncoded))
                })
    }

    /**
     * Routes from loadRoutesOf carry no arrival entries, while stops from loadBusStopsOf may carry
     * the bus currently at each stop.
     */
    override fun isRoutesContainsArrivalInfos() = false
    override fun isBusStopsContainsArrivalInfos() = true
    override fun isBusStopsArrivalInfosAvailable() = true
}
