/*
 * Fetches Jecheon bus routes, stops, live bus positions and timetable data from the city's web
 * service, and maps the JSON fields onto the Route, BusStop and InfoElement models. Each loader
 * builds a URL, with either a stopId query (GET) or a routeId payload (POST), and calls
 * HTTPRequestUtility.requestSync synchronously. It turns the raw string into a JsonObject through
 * parseResponse and returns any exception wrapped in a Result. It then walks one named array,
 * reading each field through getAsOrNull, so that absent or mistyped fields become null instead of
 * errors. The live-position loader needs the route's stop list to be cached in
 * DataProvider.context beforehand.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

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
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.UnsupportedTypeException
import net.velrotor.kotlin.utility.XMLException
import net.velrotor.kotlin.utility.asXMLDocument
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

import org.jsoup.Jsoup
import org.w3c.dom.Document

/**
 * Parses the response string into [T], reporting a missing string or a parse failure as the exception.
 */
private inline fun <reified T> HTTPRequestUtility.Response<String>.parseResponse(): HTTPRequestUtility.Response<T> {
    // If the response has neither a value nor an exception, a ResponseStringIsNullException is
    // made, so the caller never gets a result with both missing.
    val string = value
    var exception = this.exception
    if (exception == null && string == null) {
        exception = ResponseStringIsNullException()
    }

    if (string != null) {
        try {
            // Each branch returns on success. When a parser yields null, the branch records a
            // type-specific exception and falls through to the final return.
            when (T::class.java) {
                String::class.java -> return HTTPRequestUtility.Response(string as T)
                JsonObject::class.java -> {
                    string.toJsonObjectOrNull()?.let { return HTTPRequestUtility.Response(it as T) }
                    exception = JSONException()
                }
                JsonArray::class.java -> {
                    // JsonParser throws on malformed text, and asJsonArray throws when the root is
                    // not an array. Both are caught below.
                    JsonParser.parseString(string)?.asJsonArray?.let { return HTTPRequestUtility.Response(it as T) }
                    exception = JSONException()
                }
                Document::class.java -> {
                    string.asXMLDocument()?.let { return HTTPRequestUtility.Response(it as T) }
                    exception = XMLException()
                }
                org.jsoup.nodes.Document::class.java -> {
                    Jsoup.parse(string)?.let { return HTTPRequestUtility.Response(it as T) }
                    exception = HTMLException()
                }
                else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
            }
        } catch (e: Exception) {
            // Any exception thrown by a parser or accessor replaces an exception recorded earlier.
            return HTTPRequestUtility.Response(exception = e)
        }
    }

    // Reached when the string was null or a parser returned null. An earlier exception is kept,
    // otherwise UnknownHTTPException is used.
    return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
}

/**
 * Reads the element as [T], or returns null when the type is unsupported or the conversion fails.
 */
private inline fun <reified T> JsonElement.getAsOrNull(): T? {
    return try {
        // Gson accessors throw on a mismatch, for example asInt on "abc", asJsonObject on an
        // array, or asString on JsonNull. The catch turns each of these into null.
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
        null
    }
}

/**
 * Implements DataProvider for Area.JECHEON. Every method that goes to the network blocks on a
 * synchronous request.
 */
class JecheonDataProvider : DataProvider {

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID fails before any request is made.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val url = "https://its.jecheon.go.kr/bis/getArrivalScheduleList.do?stopId=$busStopID"
        val directResult = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)

        val response = directResult.parseResponse<JsonObject>()
        response.exception?.let { return Result(it) }
        // When the exception is null, parseResponse has returned from a success branch, and that
        // branch always carries a parsed value.
        val json = response.value!!
        // A missing or non-array resultList gives an empty Routes rather than an error.
        val routesJsonArray = json["resultList"]?.getAsOrNull<JsonArray>()
        val routes = mutableListOf<Route>()

        routesJsonArray?.forEach {
            // An element that is not a JSON object throws out of this method uncaught.
            val routeJson = it.asJsonObject
            val route = Route()

            route.area = Area.JECHEON

            // Read as a Long and then made into a string, so 123 and "123" both become "123". A
            // non-numeric value leaves the ID null.
            route.routeID = routeJson["ROUTE_ID"]?.getAsOrNull<Long>()?.toString()
            route.name = routeJson["ROUTE_NAME"]?.getAsOrNull<String>()
            route.firstBusStopName = routeJson["SNAME"]?.getAsOrNull<String>()
            route.lastBusStopName = routeJson["ENAME"]?.getAsOrNull<String>()
            route.type = routeJson["BUSTYPE"]?.getAsOrNull<String>()

            val subtitleComponents = JsonArray()
            // Direction codes 1, 2 and 3 each add one label. Any other code leaves the array
            // empty, and it is still stored as meta.
            when (routeJson["ROUTE_DIRECTION"]?.getAsOrNull<String>()) {
                "1" -> subtitleComponents.add("기점발")
                "2" -> subtitleComponents.add("종점발")
                "3" -> subtitleComponents.add("순환")
            }

            // The fallback runs only when both endpoint names are missing. For "A - B - C" it
            // gives first "A" and last "C". Text without a dash sets both names to the whole
            // trimmed string.
            if (route.firstBusStopName == null && route.lastBusStopName == null) {
                val explain = routeJson["ROUTE_EXPLAIN"]?.getAsOrNull<String>()?.split("-")
                route.firstBusStopName = explain?.firstOrNull()?.trim()
                route.lastBusStopName = explain?.lastOrNull()?.trim()
            }
            route.addMeta("subtitleComponents", subtitleComponents)

            val arrivalInfo = Route.ArrivalInfo()

            // RTIME and RSTOP are read as Longs and narrowed with toInt.
            routeJson["RTIME"]?.getAsOrNull<Long>()?.let { arrivalInfo.estimatedSeconds = it.toInt() }
            routeJson["RSTOP"]?.getAsOrNull<Long>()?.let { arrivalInfo.estimatedBusStopCount = it.toInt() }

            // The current stop carries only an area and a name, with no ID.
            routeJson["LAST_STOP_NAME"]?.getAsOrNull<String>()?.let { lastStopName ->
                arrivalInfo.currentBusStop = BusStop().also {
                    it.area = Area.JECHEON
                    it.name = lastStopName
                }
            }

            // The route is added even when its arrival info fails isValid().
            if (arrivalInfo.isValid()) route.arrivalInfos += arrivalInfo
            routes += route
        }

        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // The route list already carries arrival data, as isRoutesContainsArrivalInfos reports.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())

        // The same endpoint is used by loadInfoOf, which reads operInfo from the response instead
        // of stopList.
        val url = "https://its.jecheon.go.kr/bis/getRouteDetail.do"
        val payload = mapOf("routeId" to routeID)
        val directResult = HTTPRequestUtility.getInstance().requestSync(url, "POST", payload, null, null, "utf-8", true)

        val response = directResult.parseResponse<JsonObject>()
        response.exception?.let { return Result(it) }
        val json = response.value!!
        val busStopsJsonArray = json["stopList"]?.getAsOrNull<JsonArray>()
        val busStops = mutableListOf<BusStop>()

        busStopsJsonArray?.forEach {
            val busStopJson = it.asJsonObject
            val busStop = BusStop()

            busStop.area = Area.JECHEON
            // Numeric IDs are turned into strings, as for routes. Missing or non-numeric values
            // stay null.
            busStop.busStopID = busStopJson["STOP_ID"]?.getAsOrNull<Long>()?.toString()
            busStop.shortBusStopID = busStopJson["SERVICE_ID"]?.getAsOrNull<Long>()?.toString()
            busStop.name = busStopJson["STOP_NAME"]?.getAsOrNull<String>()
            busStop.longitude = busStopJson["LNG"]?.getAsOrNull<Double>()
            busStop.latitude = busStopJson["LAT"]?.getAsOrNull<Double>()

            busStops += busStop
        }

        return Result(BusStops(busStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // The cached stop list is checked before the route ID. Without it, this method fails with
        // RouteException and sends no request.
        val busStops = DataProvider.context.loadCachedBusStopsOf(route) ?: return Result(RouteException())
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://its.jecheon.go.kr/bis/getRealtimeBusLocList.do"
        val payload = mapOf("routeId" to routeID)
        val directResult = HTTPRequestUtility.getInstance().requestSync(url, "POST", payload, null, null, "utf-8", true)

        val response = directResult.parseResponse<JsonObject>()
        response.exception?.let { return Result(it) }
        val json = response.value!!
        val infosJsonArray = json["resultList"]?.getAsOrNull<JsonArray>()
        val arrivalBusStops = mutableListOf<BusStop>()

        infosJsonArray?.forEach {
            val infoJson = it.asJsonObject
            val busNumber = infoJson["PLATE_NO"]?.getAsOrNull<String>()
            // Entries without a stop order are skipped.
            val atBusStopOrder = infoJson["LATEST_STOP_ORD"]?.getAsOrNull<Long>() ?: return@forEach
            // The order starts at 1 and the list index at 0, so order 1 maps to busStops[0]. Order
            // 0, or an order past the list size, is skipped.
            val atBusStopIndex = atBusStopOrder.toInt() - 1
            if (atBusStopIndex < 0 || busStops.size <= atBusStopIndex) return@forEach
            val atBusStop = busStops[atBusStopIndex]

            val arrivalInfo = BusStop.ArrivalInfo()

            arrivalInfo.busNumber = busNumber
            // Each reported bus is marked as arrived at the last stop it passed.
            arrivalInfo.state = BusStop.ArrivalInfo.State.arrived
            // The info is appended to the BusStop taken from the cached list. Two buses at one
            // stop add that stop twice to the result, and it then holds both infos.
            atBusStop.arrivalInfos += arrivalInfo
            arrivalBusStops += atBusStop
        }

        return Result(BusStops(arrivalBusStops))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://its.jecheon.go.kr/bis/getRouteDetail.do"
        val payload = mapOf("routeId" to routeID)
        val directResult = HTTPRequestUtility.getInstance().requestSync(url, "POST", payload, null, null, "utf-8", true)

        val response = directResult.parseResponse<JsonObject>()
        response.exception?.let { return Result(it) }
        val json = response.value!!
        // Each operInfo entry yields two elements, a time range and a bus count, with the same day
        // condition.
        val infoJsonArray = json["operInfo"]?.getAsOrNull<JsonArray>()
        val infoElements = mutableListOf<InfoElement>()

        infoJsonArray?.forEach {
            val infoJson = it.asJsonObject
            val startTime = infoJson["FTIME"]?.getAsOrNull<String>()
            val endTime = infoJson["LTIME"]?.getAsOrNull<String>()
            val allocatedBusCount = infoJson["CNT"]?.getAsOrNull<Long>()?.toInt()

            // Codes "0" and "1" both map to normal. An unknown or missing code gives a null
            // condition.
            val dayCondition = when (infoJson["BUS_ALLOC_TYPE"]?.getAsOrNull<String>()) {
                "0" -> DayCondition.normal
                "1" -> DayCondition.normal
                "2" -> DayCondition.holidayWithoutSaturday
                "3" -> DayCondition.holidayWithSaturday
                "4" -> DayCondition.vacation
                "5" -> DayCondition.greatHolydayOrEvent
                else -> null
            }

            // Times that toMillisecondsOrNull cannot parse become null, but the element is still
            // added.
            infoElements += TimeElement(startTime?.toMillisecondsOrNull(), endTime?.toMillisecondsOrNull(), condition = dayCondition)
            infoElements += CountElement(allocatedBusCount, condition = dayCondition)
        }

        return Result(infoElements)
    }

    /**
     * These flags tell callers that arrivals come with the route list, not with stop lists, and
     * that per-route stop arrivals can be loaded.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = false
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
}
