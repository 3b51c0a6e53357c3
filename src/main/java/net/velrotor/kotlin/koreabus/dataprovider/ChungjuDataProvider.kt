/*
 * Fetches Chungju bus data with synchronous GET requests to its.chungju.go.kr and maps each
 * response's data.resultList array into Route, BusStop or InfoElement models tagged Area.CHUNGJU.
 * Every load method builds a URL from an ID, runs the request, passes the body through parseBody,
 * returns early with Result(exception) on failure, then walks the list. Field reads go through
 * asStringOrNull, so a missing or non-string field becomes null instead of throwing. Arrival
 * lookup by stop reuses loadRoutesOf, and arrival lookup for one route at one stop always reports
 * NotSupportedException.
 */
package net.velrotor.kotlin.koreabus.dataprovider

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
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.koreabus.model.fix
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class ChungjuDataProvider : DataProvider {

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A missing stop ID throws instead of returning an error Result, unlike
        // loadArrivalInfosOf(route), which wraps RouteException in a Result.
        busStop.busStopID ?: throw BusStopException()
        val url = "https://its.chungju.go.kr/bis/bus/getStopArrivalInfo?stopId=${busStop.busStopID}"
        val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true).parseBody()
        // parseBody returns either a value or an exception, never neither, so once this check
        // passes response.value is non-null for the !! below.
        response.exception?.let { return Result(it) }
        val routeList = mutableListOf<Route>()
        // A body without a data object or resultList yields an empty Routes, not an error.
        val dataObject = response.value!!.getAsJsonObject("data")
        (dataObject?.getAsJsonArray("resultList"))?.forEach { jsonElement: JsonElement ->
            val jsonObject = jsonElement.asJsonObject
            // Entries with no readable routeId are skipped entirely.
            val routeID = jsonObject["routeId"].asStringOrNull() ?: return@forEach
            routeList += Route().apply {
                area = Area.CHUNGJU
                this.routeID = routeID
                name = jsonObject["routeName"].asStringOrNull()
                val arrivalInfo = Route.ArrivalInfo().apply {
                    // Counts arrive as strings; a non-numeric string such as "-" parses to null.
                    estimatedBusStopCount = jsonObject["rstop"].asStringOrNull()?.toIntOrNull()
                    estimatedSeconds = jsonObject["rtime"].asStringOrNull()?.toIntOrNull()
                    // "1" marks a bus that is about to arrive
                    if (jsonObject["arriveNow"].asStringOrNull() == "1") willArriveSoon = true
                }
                // The route is listed even when its arrival info fails isValid, in which case its
                // arrivalInfos stays empty.
                if (arrivalInfo.isValid()) arrivalInfos.add(arrivalInfo)
            }
        }
        return Result(Routes(routeList))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Routes at a stop already carry arrival info, so the same request serves both calls.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Reported as an error Result rather than thrown.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: throw RouteException()
        val url = "https://its.chungju.go.kr/bis/bus/getBusStopOnRouteList?routeId=$routeID"
        val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true).parseBody()
        response.exception?.let { return Result(it) }
        val busStopList = mutableListOf<BusStop>()
        val dataObject = response.value!!.getAsJsonObject("data")
        (dataObject?.getAsJsonArray("resultList"))?.forEach { jsonElement: JsonElement ->
            val jsonObject = jsonElement.asJsonObject
            busStopList += BusStop().apply {
                area = Area.CHUNGJU
                // Unlike loadRoutesOf, entries missing stopId are still added, with a null
                // busStopID.
                busStopID = jsonObject["stopId"].asStringOrNull()
                shortBusStopID = jsonObject["serviceId"].asStringOrNull()
                name = jsonObject["stopName"].asStringOrNull()
                // Coordinates come as strings; unparseable values leave latitude or longitude
                // null.
                latitude = jsonObject["lat"].asStringOrNull()?.toDoubleOrNull()
                longitude = jsonObject["lng"].asStringOrNull()?.toDoubleOrNull()
            }
        }
        return Result(BusStops(busStopList))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // A missing route ID comes back as an error Result instead of being thrown.
        return (route.routeID ?: return Result(RouteException())).let { routeID ->
            val url = "https://its.chungju.go.kr/bis/bus/getRealtimeBusLocList?routeId=$routeID"
            val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true).parseBody()
            response.exception?.let { return Result(it) }
            val busStops = BusStops()
            val dataObject = response.value!!.getAsJsonObject("data")
            (dataObject?.getAsJsonArray("resultList"))?.forEach { jsonElement: JsonElement ->
                val jsonObject = jsonElement.asJsonObject
                // Each result entry is one bus position, turned into a BusStop holding a single
                // ArrivalInfo that carries only the plate number.
                val busStop = BusStop().apply {
                    area = Area.CHUNGJU
                    busStopID = jsonObject["stopId"].asStringOrNull()
                    shortBusStopID = jsonObject["serviceId"].asStringOrNull()
                    arrivalInfos.add(BusStop.ArrivalInfo().apply {
                        busNumber = jsonObject["plateNo"].asStringOrNull()
                    })
                }
                busStops.add(busStop)
            }
            Result(busStops)
        }
    }

    /**
     * Declares the thrown RouteException for Java callers, since Kotlin has no checked exceptions.
     */
    @Throws(RouteException::class)
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        return (route.routeID ?: throw RouteException()).let { routeID ->

            val url = "https://its.chungju.go.kr/bis/bus/getBusTimeTable?routeId=$routeID"
            val response = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true).parseBody()
            response.exception?.let { return Result(it) }

            val infoList = mutableListOf<InfoElement>()
            // Holds the start and end stop names taken from the first row that has either one.
            var sectionElement: SectionElement? = null

            val dataObject = response.value!!.getAsJsonObject("data")
            (dataObject?.getAsJsonArray("resultList"))?.forEach { jsonElement: JsonElement ->
                val jsonObject = jsonElement.asJsonObject

                // Once a section is built, later rows are not checked, so later differing names
                // are ignored.
                if (sectionElement == null) {
                    val startName = jsonObject["stStopName"].asStringOrNull()
                    val endName = jsonObject["edStopName"].asStringOrNull()
                    if (startName != null || endName != null) {
                        sectionElement = SectionElement(
                            firstBusStopName = startName,
                            lastBusStopName = endName
                        )
                    }
                }

                // The same parsed day condition labels both the time and the count element from
                // this row.
                val dayCondition = jsonObject["busAllocTypeNm"].asStringOrNull()?.let { DayCondition.parse(it) }

                // Times are converted with toMillisecondsOrNull; a string it cannot parse becomes
                // null, and isValid decides whether the element is kept.
                val timeElement = TimeElement(
                    startTime = jsonObject["rftime"].asStringOrNull()?.toMillisecondsOrNull(),
                    endTime = jsonObject["rltime"].asStringOrNull()?.toMillisecondsOrNull(),
                    condition = dayCondition
                )
                if (timeElement.isValid()) infoList += timeElement

                val countElement = CountElement(
                    count = jsonObject["cnt"].asStringOrNull()?.toIntOrNull(),
                    condition = dayCondition
                )
                if (countElement.isValid()) infoList += countElement

            }

            // Inserted at index 0 after the loop so the section precedes all time and count
            // elements.
            if (sectionElement?.isValid() == true) infoList.add(0, sectionElement!!)

            Result(infoList.fix())

        }
    }

    // Parses the response body as a JSON object, keeping the request error when there is no usable body.
    private fun HTTPRequestUtility.Response<String>.parseBody(): HTTPRequestUtility.Response<JsonObject> {
        val body = value
        var error = exception
        // With no body and no request error, the missing body itself is reported as
        // ResponseStringIsNullException.
        if (error == null && body == null) {
            error = ResponseStringIsNullException()
        }
        if (body != null) {
            try {
                // A body that parses to a JSON object is returned as a success even if the request
                // also reported an exception.
                body.toJsonObjectOrNull()?.let { return HTTPRequestUtility.Response<JsonObject>(it, null) }
                // A body that is not a JSON object replaces any request exception with
                // JSONException.
                error = JSONException()
            } catch (e: Exception) {
                // An exception thrown while parsing is passed on as the response's exception.
                return HTTPRequestUtility.Response<JsonObject>(null, e)
            }
        }
        return HTTPRequestUtility.Response<JsonObject>(null, error ?: UnknownHTTPException())
    }

    /**
     * Gives null for a missing key as well as for JSON null, arrays and objects, whose asString
     * throws.
     */
    private fun JsonElement?.asStringOrNull(): String? {
        return try {
            this?.asString
        } catch (e: Exception) {
            null
        }
    }

}
