/*
 * Fetches Gumi-area bus data by POSTing a single ID to the city's realtime endpoints and turning
 * each JSON "rows" array into Route, BusStop or InfoElement models wrapped in DataProvider.Result.
 * Every loader that makes a request first reads the ID it needs from its argument and returns a
 * RouteException or BusStopException if it is absent. It then hands the response string and HTTP
 * error to parseJsonObject and returns early on any error. Route and stop lists are deduplicated
 * by ID. Bus positions need the stop list from the context cache or loadBusStopsOf, and are
 * matched to stops through the "seq" meta that loadBusStopsOf writes.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class GumiDataProvider: DataProvider {

    override fun loadRoutesOf(busStop: BusStop): DataProvider.Result<Routes> {
        val busStopID = busStop.busStopID ?: return DataProvider.Result(BusStopException())

        val body = mapOf("serviceId" to busStopID)
        val (jsonString, httpException) = HTTPRequestUtility.getInstance().requestSync("https://bis.gumi.go.kr/realtime/getRealtimeArrivalInfo", "POST", body, null, null, "utf-8", true)
        val (json, jsonException) = parseJsonObject(jsonString, httpException)

        jsonException?.let {
            return DataProvider.Result(it)
        }

        val list = mutableListOf<Route>()
        json!!.getAsJsonArray("rows").forEach { routeElement ->
            val routeJson = routeElement.asJsonObject

            val route = Route()
            route.area = Area.GUMI
            route.routeID = routeJson["routeId"].asStringOrNull()
            route.name = routeJson["brtId"].asStringOrNull()
            route.firstBusStopName = routeJson["startStop"].asStringOrNull()
            route.lastBusStopName = routeJson["lastStop"].asStringOrNull()

            val arrivalInfo = Route.ArrivalInfo()

            val remainStop = routeJson["remainStop"].asStringOrNull()
            val remainTime = routeJson["remainTime"].asStringOrNull()
            arrivalInfo.estimatedBusStopCount = remainStop?.toIntOrNull()
            // The remaining time is taken as minutes, so "3" gives 180 seconds; a missing or
            // non-numeric value leaves the field null.
            arrivalInfo.estimatedSeconds = remainTime?.toIntOrNull()?.let { it * 60 }

            if (arrivalInfo.isValid()) {
                route.arrivalInfos.add(arrivalInfo)
            }

            // Several rows for one routeId become a single Route, with later rows merged into the
            // first; rows without a routeId all compare equal as null and merge together too.
            val sameRoute = list.find { route.routeID == it.routeID }
            if (sameRoute != null) {
                sameRoute.merge(route)
            } else {
                list.add(route)
            }
        }

        return DataProvider.Result(Routes(list))
    }

    /**
     * Routes from loadRoutesOf already carry arrival infos, so the same request serves both calls.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): DataProvider.Result<Routes> {
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): DataProvider.Result<List<Route.ArrivalInfo>> {
        return DataProvider.Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): DataProvider.Result<BusStops> {
        val routeID = route.routeID ?: return DataProvider.Result(RouteException())

        val body = mapOf("routeId" to routeID)
        val (jsonString, httpException) = HTTPRequestUtility.getInstance().requestSync("https://bis.gumi.go.kr/realtime/getRealtimeRoute", "POST", body, null, null, "utf-8", true)
        val (json, jsonException) = parseJsonObject(jsonString, httpException)

        jsonException?.let {
            return DataProvider.Result(it)
        }

        val list = mutableListOf<BusStop>()
        json!!.getAsJsonArray("rows").forEach { busStopElement ->
            val busStopJson = busStopElement.asJsonObject

            val busStop = BusStop()
            busStop.area = Area.GUMI
            busStop.busStopID = busStopJson["serviceId"].asStringOrNull()
            // The one serviceId value fills both the full and the short stop ID.
            busStop.shortBusStopID = busStopJson["serviceId"].asStringOrNull()
            busStop.name = busStopJson["stopName"].asStringOrNull()
            busStop.longitude = busStopJson["stopX"].asDoubleOrNull()
            busStop.latitude = busStopJson["stopY"].asDoubleOrNull()
            // The sequence number stays a string in meta; loadArrivalInfosOf(route) reads it back
            // to place each bus on its stop.
            busStop.addMeta("seq", busStopJson["brsSeqno"].asStringOrNull())

            // As with routes, stops sharing a serviceId merge, and stops lacking one merge with
            // each other.
            val sameBusStop = list.find { busStop.busStopID == it.busStopID }
            if (sameBusStop != null) {
                sameBusStop.merge(busStop)
            } else {
                list.add(busStop)
            }
        }

        return DataProvider.Result(BusStops(list))
    }

    override fun loadArrivalInfosOf(route: Route): DataProvider.Result<BusStops> {
        val routeID = route.routeID ?: return DataProvider.Result(RouteException())

        val body = mapOf("routeId" to routeID)
        val (jsonString, httpException) = HTTPRequestUtility.getInstance().requestSync("https://bis.gumi.go.kr/realtime/getRealtimeBusLoc", "POST", body, null, null, "utf-8", true)
        val (json, jsonException) = parseJsonObject(jsonString, httpException)

        jsonException?.let {
            return DataProvider.Result(it)
        }

        // The cached stop list is preferred, and a fresh fetch is made only when there is none; if
        // both yield nothing, a plain Exception naming the route is returned. Arrival infos below
        // are added to the stop objects in this list itself.
        val list = DataProvider.context.loadCachedBusStopsOf(route) ?: loadBusStopsOf(route).value?.list ?: return DataProvider.Result(Exception("bus stops of route is required.($route)"))

        json!!.getAsJsonArray("rows").forEach { busStopElement ->
            val busStopJson = busStopElement.asJsonObject

            val busNumber = busStopJson["bidNo"].asStringOrNull()
            // The sequence is read as a number and compared as text, so brsSeqno 12 becomes "12"
            // and matches a stop whose seq meta is "12".
            val busStopSeq = busStopJson["brsSeqno"].asIntOrNull()
            // Bus stops without a sequence never match
            val busStop = list.find {
                val seq = it.meta?.get("seq")?.asString
                seq != null && seq == busStopSeq?.toString()
            }

            // A bus whose sequence matches no stop is dropped. If the stop's arrivalInfos is null,
            // the safe call adds nothing.
            busStop?.let {
                val arrivalInfo = BusStop.ArrivalInfo()
                arrivalInfo.busNumber = busNumber
                arrivalInfo.state = BusStop.ArrivalInfo.State.willArrive
                busStop.arrivalInfos?.add(arrivalInfo)
            }
        }

        // The result wraps a new mutable copy of the list, while the stop objects inside it are
        // the same ones that were updated above.
        return DataProvider.Result(BusStops(list.toMutableList()))
    }

    override fun loadInfoOf(route: Route): DataProvider.Result<List<InfoElement>> {
        val routeID = route.routeID ?: return DataProvider.Result(RouteException())

        val body = mapOf("routeId" to routeID)
        val (jsonString, httpException) = HTTPRequestUtility.getInstance().requestSync("https://bis.gumi.go.kr/realtime/getRouteTitleInfo", "POST", body, null, null, "utf-8", true)
        val (json, jsonException) = parseJsonObject(jsonString, httpException)

        jsonException?.let {
            return DataProvider.Result(it)
        }

        // Only the first row is read; an empty rows array is reported as a RouteException.
        val routeInfo = json!!.getAsJsonArray("rows").firstOrNull()?.asJsonObject ?: return DataProvider.Result(RouteException())
        val firstTime = routeInfo["firstTime"].asStringOrNull()
        val lastTime = routeInfo["lastTime"].asStringOrNull()

        // Both times go into one TimeElement, and a missing field gives a null bound.
        return DataProvider.Result(listOf(TimeElement(firstTime?.toMillisecondsOrNull(), lastTime?.toMillisecondsOrNull())))
    }

    /**
     * These three flags tell callers that stop-level arrival infos can be loaded, that route lists
     * come with arrival infos, and that stop lists do not.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    //region Private Methods (Parsing)
    // Converts the raw response string into a JSON object, keeping the first error that occurred
    private fun parseJsonObject(string: String?, httpException: Exception?): HTTPRequestUtility.Response<JsonObject> {
        // When a response string is present, its parse result takes priority: a parsed object is
        // returned even if an HTTP error was also reported, a null parse becomes JSONException,
        // and a thrown exception replaces the HTTP error. With no string, the HTTP error is kept,
        // or ResponseStringIsNullException is used if there was none.
        var exception = httpException
        if (exception == null && string == null) {
            exception = ResponseStringIsNullException()
        }

        string?.let {
            try {
                val json = it.toJsonObjectOrNull()
                return if (json != null) {
                    HTTPRequestUtility.Response(json)
                } else {
                    HTTPRequestUtility.Response(exception = JSONException())
                }
            } catch (e: Exception) {
                exception = e
            }
        }

        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    private fun JsonElement?.asStringOrNull(): String? {
        // These helpers give null for a missing element, for JSON null and for a value that cannot
        // be converted (for example "abc" read as an Int), instead of letting Gson throw.
        return try { this?.asString } catch (e: Exception) { null }
    }

    private fun JsonElement?.asIntOrNull(): Int? {
        return try { this?.asInt } catch (e: Exception) { null }
    }

    private fun JsonElement?.asDoubleOrNull(): Double? {
        return try { this?.asDouble } catch (e: Exception) { null }
    }
    //endregion
}
