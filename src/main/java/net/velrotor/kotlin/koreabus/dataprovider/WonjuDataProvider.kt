/*
 * Loads Wonju bus routes, stops, arrival data and timetable info by posting form requests to the
 * city's ITS endpoints and mapping the JSON replies onto the model classes. Each public loader
 * checks the required ID, calls requestSync, turns the text reply into a JsonObject with
 * toJsonObjectResponse, and returns early on any exception. Fields are read through asType, so a
 * missing or mistyped field becomes null instead of throwing. The arrival-info loaders delegate to
 * the route and stop loaders because those replies already carry arrival data. loadBusStopsOf and
 * loadInfoOf post the same request and read different arrays from the reply.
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
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class WonjuDataProvider : DataProvider {

    // Converts the element to the requested type, or null when it is missing or has another shape.
    private inline fun <reified T : Any> JsonElement?.asType(): T? {
        // Gson accessors such as asInt throw on nulls, arrays or unparsable text, so the catch
        // turns every such failure into null.
        return try {
            // T is reified, so its class can be matched at runtime; any type not listed falls to
            // the else branch and yields null.
            when (T::class) {
                JsonObject::class  -> (this?.asJsonObject as? T)
                JsonArray::class   -> (this?.asJsonArray  as? T)
                String::class      -> (this?.asString     as? T)
                Int::class         -> (this?.asInt        as? T)
                Long::class        -> (this?.asLong       as? T)
                Double::class      -> (this?.asDouble     as? T)
                Float::class       -> (this?.asFloat      as? T)
                Boolean::class     -> (this?.asBoolean    as? T)
                else               -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    // Parses the response text as a JSON object, keeping the request error when there is no text.
    private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
        val string = this.value
        var exception: Exception? = this.exception
        // When the request reports neither text nor error, a ResponseStringIsNullException is set
        // so that the caller still gets a failure.
        if (exception == null && string == null) {
            exception = ResponseStringIsNullException()
        }
        // Text that parses wins over an earlier request error, for example "{}" returned alongside
        // an exception still yields a successful object.
        if (string != null) {
            try {
                val jsonObject = string.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject)
                }
                // Text that is not a JSON object replaces any earlier error with JSONException.
                exception = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    /**
     * These flags report true because both loaders below fill arrival data from the same reply
     * they use for routes and stops.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Without a stop ID no request is made.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val response = HTTPRequestUtility.getInstance().requestSync(
            "http://its.wonju.go.kr/bus/busStaionAjax.do", "POST", mapOf("stationId" to busStopID), null, mapOf(
                "Origin" to "http://its.wonju.go.kr"
            ), "utf-8", true
        ).toJsonObjectResponse()

        response.exception?.let { return Result(it) }

        // The non-null assertion relies on toJsonObjectResponse returning either a parsed object
        // or an exception.
        val jsonObject = response.value!!

        // A reply without a "bus" array yields an empty route list rather than an error.
        val busArray = jsonObject.get("bus")?.asType<JsonArray>()

        val routes = mutableListOf<Route>()

        busArray?.forEach {
            val busObject = it.asJsonObject
            val route = Route()

            route.area = Area.WONJU

            // routeId is read as a number and turned into text, so it can be sent back as the
            // routeId form value in loadBusStopsOf and loadInfoOf.
            route.routeID = busObject.get("routeId").asType<Long>()?.toString()
            route.name = busObject.get("routeNm").asType<String>()

            // routeTp may arrive as text or as a number; both "13" and 13 map to 일반, and any other
            // value, including a missing one, maps to 공영.
            route.type = when {
                busObject.get("routeTp").asType<String>() == "13"  -> "일반"
                busObject.get("routeTp").asType<Int>()    == 13 -> "일반"
                else -> "공영"
            }

            busObject.get("routeSubNm").asType<String>()?.let { route.addMeta("subtitleComponents", it) }

            val arrivalInfo = Route.ArrivalInfo()

            arrivalInfo.estimatedBusStopCount =busObject.get("remainStation").asType<Int>()

            // predictTm is treated as minutes, so a value of 5 becomes 300 estimated seconds.
            busObject.get("predictTm").asType<Int>()?.let { arrivalInfo.estimatedSeconds = it * 60 }

            // The route is kept even when its arrival entry fails isValid; only the entry is
            // dropped.
            if (arrivalInfo.isValid()) {
                route.arrivalInfos.add(arrivalInfo)
            }

            routes += route
        }

        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    /**
     * This provider has no per-route arrival lookup for a single stop, so the call always fails
     * with NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())

        val response = HTTPRequestUtility.getInstance().requestSync(
            "http://its.wonju.go.kr/bus/busDetail.do", "POST", mapOf("routeId" to routeID), null, mapOf(
                "Origin" to "http://its.wonju.go.kr"
            ), "utf-8", true
        ).toJsonObjectResponse()

        response.exception?.let { return Result(it) }

        val jsonObject = response.value!!

        val busStopArray = jsonObject.getAsJsonArray("busStop")

        val busStops = mutableListOf<BusStop>()

        // Stops are added in reply order, which the stationOrd lookup below depends on.
        busStopArray?.forEach {
            val busStopObject = it.asJsonObject
            val busStop = BusStop()

            busStop.area = Area.WONJU

            // stationId becomes busStopID in text form, which loadRoutesOf later sends as
            // stationId.
            busStop.busStopID = busStopObject.get("stationId").asType<Long>()?.toString()
            busStop.shortBusStopID = busStopObject.get("mobiNum").asType<String>()

            busStop.name = busStopObject.get("stationNm").asType<String>()

            busStop.longitude = busStopObject.get("localX").asType<Double>()
            busStop.latitude = busStopObject.get("localY").asType<Double>()

            busStops += busStop
        }

        // Each busP entry is a bus on the route, attached to the stop given by stationOrd.
        val arrivalInfosArray = jsonObject.getAsJsonArray("busP")

        // Entries without stationOrd are skipped; a stationOrd of 1 goes to busStops[0].
        arrivalInfosArray?.forEach {
            val arrivalInfoObject = it.asJsonObject
            val arrivalInfo = BusStop.ArrivalInfo()

            // Every listed bus is marked as arrived at its stop, with no time estimate.
            arrivalInfo.state = BusStop.ArrivalInfo.State.arrived

            arrivalInfo.busNumber = arrivalInfoObject.get("plateNo").asType<String>()

            // stationOrd is 1-based
            busStops[(arrivalInfoObject.get("stationOrd").asType<Int>() ?: return@forEach) - 1].arrivalInfos += arrivalInfo
        }

        return Result(BusStops(busStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())

        val response = HTTPRequestUtility.getInstance().requestSync(
            "http://its.wonju.go.kr/bus/busDetail.do", "POST", mapOf("routeId" to routeID), null, mapOf(
                "Origin" to "http://its.wonju.go.kr"
            ), "utf-8", true
        ).toJsonObjectResponse()

        response.exception?.let { return Result(it) }

        val infos = mutableListOf<InfoElement>()

        // This is the same request as loadBusStopsOf, but only the "BusTerm" array is read.
        val busTermArray = response.value!!.getAsJsonArray("BusTerm")

        busTermArray?.forEach {
            val busTermObject = it.asJsonObject

            // Only the first time of the up direction and the last time of the down direction are
            // used, and text that toMillisecondsOrNull cannot parse becomes null.
            val upFirstTime = busTermObject.get("upFirstTime").asType<String>()?.toMillisecondsOrNull()
            val dnLastTime = busTermObject.get("dnLastTime").asType<String>()?.toMillisecondsOrNull()

            val runCnt = busTermObject.get("runCnt").asType<String>()

            // The holyNm label picks the DayCondition, and any other label leaves the condition
            // null.
            val dayType = when(busTermObject.get("holyNm").asType<String>()) {
                "일,공휴일"   -> DayCondition.holiday
                "평일"       -> DayCondition.weekday
                "토요일"     -> DayCondition.saturday
                else        -> null
            }

            // One TimeElement is added for each BusTerm entry, even when both times are null.
            infos += TimeElement(upFirstTime, dnLastTime, condition = dayType)

            // A CountElement is added only when runCnt is present, and its text is interpreted by
            // CountElement.parse.
            runCnt?.let {
                infos += CountElement(condition = dayType).parse(it)
            }
        }

        return Result(infos)
    }
}
