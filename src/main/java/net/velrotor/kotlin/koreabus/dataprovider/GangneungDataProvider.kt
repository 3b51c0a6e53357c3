/*
 * Fetches Gangneung bus data over HTTP and maps the JSON replies onto the shared Route, BusStop
 * and InfoElement models. Each loader builds a URL from an ID, calls requestSync synchronously,
 * and converts the text with toJsonObjectResponse. If that yields an exception, the loader returns
 * it at once; otherwise it reads fields with the typed JsonObject.get helper. Route arrival infos
 * come from loadBusStopsOf, which pins arriving buses to stops. Stop arrival infos come from
 * loadRoutesOf, which builds one ArrivalInfo per route entry. The class holds no fields, so calls
 * share no state.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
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

class GangneungDataProvider : DataProvider {
    /**
     * These report true because the arrival loaders below delegate to loadBusStopsOf and
     * loadRoutesOf, which fill arrival infos while building their lists.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isRoutesContainsArrivalInfos(): Boolean = true

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Without a routeID the query cannot be formed, so this fails with RouteException before
        // any network call.
        val routeID = route.routeID ?: return Result(RouteException())

        // This is the same endpoint loadBusStopsOf uses; here only routeSchedule is read.
        val url = "https://bis.gn.go.kr/gangneung/search/route/map?routeId=$routeID"
        val response =
            HTTPRequestUtility.getInstance()
                             .requestSync(url, "GET", null, null, null, "utf-8", true)
                             .let { toJsonObjectResponse(it) }

        val exception = response.exception
        if (exception != null) {
            return Result(exception)
        }

        // Not null here, because toJsonObjectResponse returns either a parsed object or a non-null
        // exception.
        val jsonObject = response.value!!
        // Only the first schedule entry is used, and either time may become null if missing or
        // unparsable. An absent or empty routeSchedule falls through to Result(null).
        jsonObject.get<JsonArray>("routeSchedule")?.firstOrNull()?.asJsonObject?.let {
            val firstSchedule = it.get<String>("firstTime")?.toMillisecondsOrNull()
            val lastSchedule = it.get<String>("lastTime")?.toMillisecondsOrNull()
            val infoElement = TimeElement(firstSchedule, lastSchedule)

            return Result(listOf(infoElement))
        }

        return Result(null)
    }

    /**
     * Bus positions are attached to stops in the stop list, so the route's arrival view is that
     * list.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> = loadBusStopsOf(route)

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://bis.gn.go.kr/gangneung/search/route/map?routeId=$routeID"
        val response =
            HTTPRequestUtility.getInstance()
                             .requestSync(url, "GET", null, null, null, "utf-8", true)
                             .let { toJsonObjectResponse(it) }

        val exception = response.exception
        if (exception != null) {
            return Result(exception)
        }

        // Both stop IDs are taken from stationId2. A missing "list" yields no stops, and any bus
        // entries then match nothing.
        val busStops = response.value!!.get<JsonArray>("list")
                                   ?.map {
                                       val jsonObject = it.asJsonObject
                                       BusStop().apply {
                                           area = Area.GANGNEUNG
                                           busStopID = jsonObject.get<String>("stationId2")
                                           shortBusStopID = jsonObject.get<String>("stationId2")
                                           name = jsonObject.get<String>("stationNm")
                                       }
                                   } ?: emptyList()

        // Each "bus" entry is a vehicle; its stopId, held in estimatedTime, is compared with each
        // stop's busStopID. Every match is marked arrived.
        response.value!!.get<JsonArray>("bus")?.forEach {
            val jsonObject = it.asJsonObject
            val estimatedTime =
                    jsonObject.get<String>("stopId")
            val arrival = BusStop.ArrivalInfo().apply {
                busNumber = jsonObject.get<String>("busNo")
                state = BusStop.ArrivalInfo.State.arrived
            }

            // A stop gains the arrival only if it has no info with the same bus number. So two
            // "bus" entries with busNo "101" at one stopId add just the first.
            busStops.filter { it.busStopID == estimatedTime && it.arrivalInfos.none { existing -> existing.busNumber == arrival.busNumber } }
                    .forEach { it.arrivalInfos.add(arrival) }
        }

        // The stops are copied into a mutable list for BusStops.
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival info for one route at one stop is not offered by this source.
        return Result(NotSupportedException())
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = loadRoutesOf(busStop)

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        // busStopID is sent as stationId2, matching how loadBusStopsOf fills busStopID.
        val url = "https://bis.gn.go.kr/gangneung/search/station/pop?stationId2=$busStopID"
        val response =
            HTTPRequestUtility.getInstance()
                              .requestSync(url, "GET", null, null, null, "utf-8", true)
                              .let { toJsonObjectResponse(it) }

        val exception = response.exception
        if (exception != null) {
            return Result(exception)
        }

        val routes = mutableListOf<Route>()

        response.value!!.get<JsonArray>("all")?.forEach {
            val jsonObject = it.asJsonObject
            val route = Route().apply {
                area = Area.GANGNEUNG
                routeID = jsonObject.get<String>("routeId")
                // routeNm is preferred; routeName is the fallback when routeNm is missing or not a
                // string.
                name = jsonObject.get<String>("routeNm") ?: jsonObject.get<String>("routeName")
                // When office is absent, the meta entry is still added, as an empty array.
                addMeta("subtitleComponents", JsonArray().apply {
                    jsonObject.get<String>("office")?.let { add(it) }
                })
            }

            // Values that are missing or non-numeric become null, which later disables the
            // stop-count calculation.
            val currentStopNumber = jsonObject.get<String>("bus1StopSeq")?.toIntOrNull()
            val allStops = jsonObject.get<String>("stopSeq")?.toIntOrNull()
            val nextStop = jsonObject.get<String>("bus1StopName")
            val time1ToArrival = jsonObject.get<String>("time1ToArrival")?.toIntOrNull()

            // The mere presence of the key picks the schedule branch. A blank or non-string value
            // then adds no arrival info at all.
            val isScheduleAvailable = jsonObject.has("nextSchedule")
            if (isScheduleAvailable) {
                jsonObject.get<String>("nextSchedule")
                          ?.trim()
                          ?.takeIf { it.isNotEmpty() }
                          ?.let { schedule ->
                              Route.ArrivalInfo().also { info ->
                                  schedule.split("\n")
                                          .map { str -> str.trim() }
                                          .forEach { time ->
                                              if (time.contains(":") && time.length == 5) {
                                                  // A five-character line with a colon, such as
                                                  // "09:30", sets the start time, and a later such
                                                  // line overwrites it. Other lines, including empty
                                                  // ones from blank rows, go to additionalComponents.
                                                  info.scheduledTimeToStart = time.toMillisecondsOrNull()
                                              } else {
                                                  info.additionalComponents.add(time.trim())
                                              }
                                          }
                              }
                          }
                          ?.let { route.arrivalInfos.add(it) }
            } else {
                // This real-time branch always adds an info, even when every field is null.
                Route.ArrivalInfo().also { info ->
                    info.estimatedSeconds = time1ToArrival
                    // For example, stopSeq 12 and bus1StopSeq 9 give 3 stops to go; if the current
                    // stop exceeds the total, the count stays unset.
                    if (currentStopNumber != null && allStops != null) {
                        if (currentStopNumber <= allStops) {
                            info.estimatedBusStopCount = allStops - currentStopNumber
                        }
                    }
                    // The current stop carries only a name and no ID.
                    nextStop?.let {
                        info.currentBusStop = BusStop().apply {
                            area = Area.GANGNEUNG
                            name = nextStop
                        }
                    }
                }
                        .also { route.arrivalInfos.add(it) }
            }

            // Entries sharing a routeID, including null IDs, are merged into the first route with
            // merge, so arrival infos from repeated rows collect on one route.
            val index = routes.indexOfFirst { it.routeID == route.routeID }
            if (index < 0) routes.add(route) else routes[index].merge(route)
        }

        return Result(Routes(routes))
    }

    // Parses the response text as a JSON object, carrying over or creating the matching exception on failure.
    private fun toJsonObjectResponse(response: HTTPRequestUtility.Response<String>): HTTPRequestUtility.Response<JsonObject> {
        val value = response.value
        var exception = response.exception
        // Having neither text nor an exception is reported as ResponseStringIsNullException.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // When text is present, its parse result decides the outcome and any upstream exception is
        // dropped.
        if (value != null) {
            try {
                val jsonObject = value.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return HTTPRequestUtility.Response(jsonObject)
                }
                // A null parse result falls through and is returned as JSONException at the end.
                exception = JSONException()
            } catch (e: Exception) {
                // An exception thrown while parsing is returned as it is.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Reads the member as the requested type; yields null when it is missing or cannot be converted.
    private inline fun <reified T : Any> JsonObject.get(key: String): T? {
        // The call resolves to JsonObject's own get(String), since members take precedence over
        // extensions, so it does not recurse.
        val element = this.get(key) ?: return null
        return try {
            // The reified type picks the conversion. Unlisted types give null, and a conversion
            // that throws, such as asString on an array, is caught and gives null.
            when (T::class) {
                JsonObject::class -> element.asJsonObject as T
                JsonArray::class -> element.asJsonArray as T
                String::class -> element.asString as T
                Int::class -> element.asInt as T
                Long::class -> element.asLong as T
                Double::class -> element.asDouble as T
                Float::class -> element.asFloat as T
                Boolean::class -> element.asBoolean as T
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
