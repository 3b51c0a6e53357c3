/*
 * Loads Jeonju bus data by POSTing form fields to two web endpoints and mapping the JSON replies
 * onto Route and BusStop models. Each loader sends a synchronous request and turns the body into a
 * JSON object with toJsonObjectResponse. It returns early with any exception, then builds its list
 * from one array and adds entries from a second array onto matching items. loadRoutesOf attaches
 * arrivals to routes by route ID, while loadBusStopsOf places each bus on the stop after its
 * latest one by stop order. The other loaders either delegate to these two or read only the
 * route's meta.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * Reads the element as the requested type; any conversion failure yields null.
 */
private inline fun <reified T> JsonElement.valueAs(): T? {
    return try {
        // Any type other than these eight gives null, and so does any getter that throws on a
        // mismatched element, such as asInt on a non-numeric string.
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
 * Parses the response body as a JSON object, keeping the request error when there is no body.
 */
private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
    val string = value
    var error = exception
    // With neither body nor error, an exception is recorded so the result still carries an
    // exception.
    if (error == null && string == null) {
        error = ResponseStringIsNullException()
    }
    // A body, once present, takes precedence: if it parses, the value is returned and any earlier
    // request exception is dropped.
    if (string != null) {
        try {
            val obj = string.toJsonObjectOrNull()
            if (obj != null) {
                return HTTPRequestUtility.Response(value = obj)
            }
            // Reached when the body does not parse to a JSON object, for example when it is an
            // array or invalid text.
            error = JSONException()
        } catch (e: Exception) {
            // An exception thrown while parsing is returned as is, in place of the earlier error.
            return HTTPRequestUtility.Response(exception = e)
        }
    }
    return HTTPRequestUtility.Response(exception = error ?: UnknownHTTPException())
}

class JeonjuDataProvider : DataProvider {
    override fun isBusStopsContainsArrivalInfos() = true
    override fun isBusStopsArrivalInfosAvailable() = true

    override fun isRoutesContainsArrivalInfos() = true

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A missing busStopID is sent as an empty nodeId.
        val res = HTTPRequestUtility.getInstance().requestSync(
            "https://www.jeonjuits.go.kr/bis/selectArrivalInfo.do",
            "POST",
            mapOf("locale" to "ko-kr", "nodeId" to (busStop.busStopID ?: "")),
            null, null, "utf-8", true).toJsonObjectResponse()

        val exception = res.exception
        if (exception != null) {
            return Result(exception)
        }

        // Reached only through the branch of toJsonObjectResponse that builds its Response from a
        // value alone.
        val result = res.value!!

        // A missing or non-array viaRouteList gives no routes, so every arrival entry below is
        // then discarded.
        val resRoutesArray = result.get("viaRouteList")?.valueAs<JsonArray>()
        val routes = resRoutesArray?.map {
            val obj = it.getAsJsonObject()
            Route().apply {
                area = Area.JEONJU
                routeID = obj.get("BRT_STDID")?.valueAs<String>()
                name = obj.get("BRT_NO")?.valueAs<String>()
                firstBusStopName = obj.get("BRT_SNAME")?.valueAs<String>()
                lastBusStopName = obj.get("BRT_ENAME")?.valueAs<String>()

                // "0" maps to the main line, and any other value, including a missing one, maps to
                // a branch line.
                val t = obj.get("BRT_SUBID")?.valueAs<String>() ?: ""
                type = if (t == "0") "본선" else "분선"
            }
        } ?: emptyList()

        val resArrivalArray = result.get("arrivalList")?.valueAs<JsonArray>()
        resArrivalArray?.forEach {
            val obj = it.getAsJsonObject()
            val id = obj.get("BRT_STDID")?.valueAs<String>()
            // Entries whose ID matches no route are dropped, and each matching route gets its own
            // ArrivalInfo instance.
            routes.filter { r -> r.routeID == id }.forEach { route ->
                val arrivalInfo = Route.ArrivalInfo().apply {
                    // R_TIME is treated as minutes, so 3 becomes 180 seconds.
                    obj.get("R_TIME")?.valueAs<Int>()?.let { estimatedSeconds = it * 60 }
                    obj.get("R_STOP")?.valueAs<Int>()?.let { estimatedBusStopCount = it }

                    // An empty string or "0" means false and any other value means true; a missing
                    // field leaves the default.
                    obj.get("BUS_LOW")?.valueAs<String>()?.let { lowBus = !it.isEmpty() && it != "0" }

                    obj.get("VIA_STOPNAME")?.valueAs<String>()?.let {
                        additionalComponents.add("최근통과지점: $it")
                    }

                    direction = obj.get("BRT_VIANAME")?.valueAs<String>()

                    busNumber = obj.get("BID_NO")?.valueAs<String>()?.trim()
                }
                route.arrivalInfos.add(arrivalInfo)
            }
        }

        // Returns the routes as a new mutable list.
        return Result(Routes(routes.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Routes loaded for a stop already carry their arrival infos, so no separate request is
        // made.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrivals for a single route at a stop are not offered here and always fail with
        // NotSupportedException.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val res = HTTPRequestUtility.getInstance().requestSync(
            "https://www.jeonjuits.go.kr/bis/selectRealtimeBuspoInfo.do",
            "POST",
            mapOf("locale" to "ko-kr", "routeId" to (route.routeID ?: "")),
            null, null, "utf-8", true).toJsonObjectResponse()

        val exception = res.exception
        if (exception != null) {
            return Result(exception)
        }

        val result = res.value!!

        // Stops keep the order of viaStopList, and the index-based step below depends on that
        // order.
        val busStops = result.get("viaStopList")?.valueAs<JsonArray>()?.map {
            val obj = it.getAsJsonObject()
            BusStop().apply {
                area = Area.JEONJU
                busStopID = obj.get("STOP_ID")?.valueAs<String>()
                shortBusStopID = obj.get("SERVICE_ID")?.valueAs<String>()
                name = obj.get("STOP_NAME")?.valueAs<String>()
                longitude = obj.get("LNG")?.valueAs<Double>()
                latitude = obj.get("LAT")?.valueAs<Double>()

                // STOP_ORD is kept in meta so each bus can be matched to a stop below.
                addMeta("stopOrd", obj.get("STOP_ORD")?.valueAs<Int>())
            }
        } ?: emptyList()

        val busPos = result.get("busPosList")?.valueAs<JsonArray>()
        busPos?.forEach {
            val obj = it.getAsJsonObject()
            // Bus entries without LATEST_STOP_ORD are skipped.
            obj.get("LATEST_STOP_ORD")?.valueAs<Int>()?.let { latestOrd ->
                val low = obj.get("LOW_FLAG")?.valueAs<String>()
                val carNumber = obj.get("PLATE_NO")?.valueAs<String>()

                for ((i, busStop) in busStops.withIndex()) {
                    busStop.meta?.get("stopOrd")?.valueAs<Int>()?.let { ord ->
                        // A bus at its latest stop is heading to the next one; at the final stop it has arrived.
                        var willArrive = false
                        // With ten stops and a bus whose latestOrd equals the stopOrd at index 4,
                        // the info goes on index 5 as willArrive. If the match is the last stop,
                        // the info goes on that stop as arrived.
                        val s = when {
                            ord == latestOrd -> {
                                if (i < busStops.size - 1) {
                                    willArrive = true
                                    busStops[i + 1]
                                } else {
                                    busStop
                                }
                            }
                            else -> null
                        }

                        s?.let {
                            val arrivalInfo = BusStop.ArrivalInfo().apply {
                                state = if (willArrive) BusStop.ArrivalInfo.State.willArrive else BusStop.ArrivalInfo.State.arrived

                                // LOW_FLAG "1" marks a low-floor bus and "2" adds a label; other
                                // values leave the defaults.
                                when (low) {
                                    "1" -> lowBus = true
                                    "2" -> additionalComponents.add("명품버스")
                                }

                                busNumber = carNumber?.trim()
                            }
                            it.arrivalInfos.add(arrivalInfo)

                            // Returns from the busPos lambda, so each bus is placed at most once,
                            // at the first stop whose order matches.
                            return@forEach
                        }
                    }
                }
            }
        }

        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Bus stops loaded for a route already carry the bus positions.
        return loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // No request is made: the schedule comes only from the route's meta, and a route without
        // meta fails with RouteException.
        val meta = route.meta ?: return Result(RouteException())
        val infoList = mutableListOf<InfoElement>()

        // Left-pads to four characters, so "530" becomes "0530" before the conversion.
        val firstTime = meta.get("BRT_FIRSTTIME")?.valueAs<String>()?.padStart(4, '0')
        val lastTime = meta.get("BRT_LASTTIME")?.valueAs<String>()?.padStart(4, '0')
        val minInterval = meta.get("BRT_MININTERVAL")?.valueAs<String>()
        val maxInterval = meta.get("BRT_MAXINTERVAL")?.valueAs<String>()

        infoList.add(TimeElement(firstTime?.toMillisecondsOrNull(), lastTime?.toMillisecondsOrNull()))
        // Intervals are taken as minutes, so "10" becomes 600000 ms; non-numeric values give null.
        infoList.add(IntervalElement(minInterval?.toLongOrNull()?.times(60 * 1000), maxInterval?.toLongOrNull()?.times(60 * 1000)))

        return Result(infoList)
    }
}
