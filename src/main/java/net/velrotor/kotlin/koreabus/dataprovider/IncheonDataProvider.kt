/*
 * Fetches Incheon bus data with POST requests and turns the JSON replies into Route, BusStop and
 * arrival models, each wrapped in a Result. loadRoutesOf asks for the arrivals at a stop by its
 * busStopID and builds one Route per resultList entry. loadBusStopsOf asks for a route by routeID,
 * builds the stop list from viaStopList, and then places each bus from busLocList on a stop by
 * comparing path sequences stored in each stop's meta. Both requests handle the response the same
 * way: when no JSON object can be parsed, the recorded failure is returned instead of data. The
 * companion's getAs reads every field leniently, and getInfoElementsFromMeta turns a route's meta
 * object into section, timetable, interval and company elements.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlin.text.toIntOrNull

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NoRouteInfoException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.secondsOfMinute
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObject
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * Holds no fields, so each call stands alone and builds fresh model objects from its own response.
 */
class IncheonDataProvider : DataProvider {


    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID cannot be queried, so the call fails with BusStopException before
        // any request is made.
        val id = busStop.busStopID ?: return Result(BusStopException())

        val routes = Routes()

        val body = mapOf(
            "bstopid" to id
        )
        // body is a non-null map, so the conditional always picks POST.
        val response = HTTPRequestUtility.instance.requestSync(
                "http://bus.incheon.go.kr/inq/selectArrivalInfoList.do",
                if (body == null) "GET" else "POST",
                body, null, null, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        // A response with neither a value nor an exception still counts as a failure, recorded as
        // ResponseStringIsNullException.
        if (exception == null && responseString == null)
            exception = ResponseStringIsNullException()
        var obj: JsonObject? = null
        if (responseString != null) {
            try {
                // A null parse result records JSONException, while an exception thrown during
                // parsing is returned at once.
                obj = responseString.toJsonObjectOrNull()
                if (obj == null)
                    exception = JSONException()
            } catch (e: Exception) {
                return Result(e)
            }
        }
        // When no object was parsed, the recorded exception is returned, and UnknownHTTPException
        // is used only when none was recorded.
        if (obj == null)
            return Result(exception ?: UnknownHTTPException())

        (obj["resultList"]).getAs<JsonArray>()?.forEach {
            val item = it.asJsonObject
            val routeName = item["routeno"].getAs<String>()
            val routeID = item["routeid"].getAs<String>()
            val routeType = item["routetpcd"].getAs<String>()
            val stopName = item["bstopnm"].getAs<String>()
            // Every field is read as a string, and getAs gives null for any field that is missing
            // or unreadable.
            val arrivalMinutes = item["arrplantm"].getAs<String>()
            val remainingStopCount = item["rest_bstopcnt"].getAs<String>()
            val direction = item["dircd"].getAs<String>()
            val congestionCode = item["congestion"].getAs<String>()
            val remainingSeatCount = item["remaind_seat"].getAs<String>()

            Route().let { r ->
                r.area = Area.INCHEON
                r.name = routeName
                r.routeID = routeID
                // A type code that is missing from the map leaves the route type null.
                r.type = StaticValue.incheonRouteTypeCodeMap[routeType]

                Route.ArrivalInfo().let { ai ->
                    ai.currentBusStop = BusStop().apply {
                        area = Area.INCHEON
                        name = stopName
                    }
                    ai.direction = direction

                    ai.estimatedBusStopCount = remainingStopCount?.toIntOrNull()
                    // The arrival time is given in minutes and stored in seconds, so "3" becomes 3
                    // × secondsOfMinute.
                    arrivalMinutes?.toIntOrNullAdvanced()?.let {
                        ai.estimatedSeconds = it * secondsOfMinute
                    }

                    congestionCode?.let { ai.congestion = StaticValue.incheonCongestionTypeCodeMap[it] }
                    // A seat count of 255 is skipped, which leaves remainingSeatCount unset; any
                    // other integer, including 0, is stored.
                    remainingSeatCount?.toIntOrNull()?.also { if (it != 255) ai.remainingSeatCount = it }

                    // Arrival info is attached only when a stop count or a time is known, but the
                    // route itself is added either way.
                    if (ai.estimatedBusStopCount != null || ai.estimatedSeconds != null)
                        r.arrivalInfos.add(ai)
                }

                // An unknown congestion code leaves congestion null and is logged once for this
                // route.
                if (String.isNotEmpty(congestionCode) && !StaticValue.incheonCongestionTypeCodeMap.containsKey(congestionCode!!))
                    DataObject.log.w("unknown incheon route congestion type code = $congestionCode, route = $r")

                routes.add(r)
            }
        }
        return Result(routes)
    }

    /**
     * The route query already carries arrival data, so a stop's arrival infos are the same Routes
     * result.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = loadRoutesOf(busStop)

    /**
     * Arrivals for one route at one stop are not offered, so this call always fails with
     * NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> = Result(NotSupportedException())

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Info comes only from the route's meta and needs no request; the return inside the inline
        // also lambda exits loadInfoOf.
        route.meta?.also { meta -> return Result(getInfoElementsFromMeta(meta)) }
        return Result(NoRouteInfoException())
    }

    /**
     * The let parameter obj shadows the outer obj, which is what the suppression covers.
     */
    @Suppress("NAME_SHADOWING")
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A route without an ID fails with RouteException before any request is made.
        val id = route.routeID ?: return Result(RouteException())

        val body = mapOf(
                "routeid" to id
        )
        val response = HTTPRequestUtility.instance.requestSync(
                "http://bus.incheon.go.kr/inq/selectRouteDetailInfo.do",
                if (body == null) "GET" else "POST",
                body, null, null, "utf-8", true)
        val responseString = response.value
        var exception = response.exception
        if (exception == null && responseString == null)
            exception = ResponseStringIsNullException()
        var obj: JsonObject? = null
        if (responseString != null) {
            try {
                obj = responseString.toJsonObjectOrNull()
                if (obj == null)
                    exception = JSONException()
            } catch (e: Exception) {
                return Result(e)
            }
        }
        if (obj == null)
            return Result(exception ?: UnknownHTTPException())

        obj.let { obj ->
            val busStops = BusStops()

            // Stops are added in array order, and the bus placement below scans them in that same
            // order.
            obj["viaStopList"].getAs<JsonArray>()?.forEach {
                val item = it.asJsonObject
                val stopID = item["bstopid"].getAs<String>()
                val shortStopID = item["short_bstopid"].getAs<String>()
                val stopName = item["nodenm"].getAs<String>()
                val stopLong = item["lng"].getAs<Double>()
                val stopLat = item["lat"].getAs<Double>()
                val pathSeq = item["pathseq"].getAs<String>()

                BusStop().let { busStop ->
                    busStop.area = Area.INCHEON
                    busStop.busStopID = stopID
                    busStop.shortBusStopID = shortStopID
                    busStop.name = stopName
                    busStop.longitude = stopLong
                    busStop.latitude = stopLat

                    // A stop gets a pathSeq in its meta only when the value parses, and stops
                    // without one are skipped when buses are placed.
                    pathSeq?.toIntOrNullAdvanced()?.let {
                        busStop.meta = mapOf(
                                "pathSeq" to it
                        ).toJsonObject()
                    }

                    busStops.add(busStop)
                }
            }


            obj["busLocList"].getAs<JsonArray>()?.forEach {
                val item = it.asJsonObject
                // A bus without a readable path sequence cannot be placed, so it is dropped.
                val busPathSeq = item["pathseq"].getAs<String>()?.toIntOrNullAdvanced() ?: return@forEach
                val busNumber = item["carregno"].getAs<String>()
                val congestionCode = item["congestion"].getAs<String>()
                val remainingSeatCount = item["remaind_seat"].getAs<String>()

                BusStop.ArrivalInfo().let { ai ->
                    ai.busNumber = busNumber

                    congestionCode?.let { ai.congestion = StaticValue.incheonCongestionTypeCodeMap[it] }
                    remainingSeatCount?.toIntOrNull()?.also { if (it != 255) ai.remainingSeatCount = it }

                    if (String.isNotEmpty(congestionCode) && !StaticValue.incheonCongestionTypeCodeMap.containsKey(congestionCode!!))
                        DataObject.log.w("unknown incheon route congestion type code = $congestionCode, route = $route")

                    // The bus is attached to the first stop whose path sequence is at or after its own
                    for (bs in busStops.list) {
                        // Stops whose meta lacks an integer pathSeq are passed over by the scan.
                        val pathSeq = bs.meta?.get("pathSeq").getAs<Int>() ?: continue

                        // An equal sequence means the bus is at this stop; for example, a bus at 2
                        // among stops 1, 2 and 3 is marked arrived at stop 2.
                        if (pathSeq == busPathSeq) {
                            ai.state = BusStop.ArrivalInfo.State.arrived
                            bs.arrivalInfos.add(ai)
                            break
                        }

                        // The first stop past the bus gets it as willArrive; for example, a bus at
                        // 2 among stops 1 and 3 goes to stop 3, and a bus beyond the last stop is
                        // attached nowhere.
                        if (pathSeq > busPathSeq) {
                            ai.state = BusStop.ArrivalInfo.State.willArrive
                            bs.arrivalInfos.add(ai)
                            break
                        }
                    }
                }
            }


            // Returning inside the let exits loadBusStopsOf with the filled list.
            return Result(busStops)
        }
    }

    /**
     * Arrival data for a route comes bundled in its stop list, so this reuses loadBusStopsOf.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> = loadBusStopsOf(route)

    /**
     * These flags are all true because both queries return arrival data together with the stops
     * and routes.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isRoutesContainsArrivalInfos(): Boolean = true

    companion object {

        // Reads the element as the requested type; null when missing, unsupported or not convertible
        @Suppress("UNCHECKED_CAST")
        private inline fun <reified T : Any> JsonElement?.getAs(): T? {
            // A Kotlin null element, such as a missing key, gives null right away.
            if (this == null) return null
            return try {
                // Types not listed here, such as List, give null instead of failing.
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
                // Conversion failures give null as well; for example, JSON null read as String, or
                // "abc" read as Int.
                null
            }
        }

        /**
         * All eight elements are always added in a fixed order, and any field that is missing just
         * becomes a null value.
         */
        fun getInfoElementsFromMeta(jsonObject: JsonObject): List<InfoElement> {
            val busStopData = jsonObject["originbstopkr"].getAs<String>()
            val firstTime = jsonObject["first_tm"].getAs<String>()
            val lastTime = jsonObject["last_tm"].getAs<String>()
            val firstTimeSat = jsonObject["first_tm_sat"].getAs<String>()
            val lastTimeSat = jsonObject["last_tm_sat"].getAs<String>()
            val endBusStopData = jsonObject["destbstopkr"].getAs<String>()
            val backFirstTime = jsonObject["turn_first_tm"].getAs<String>()
            val backLastTime = jsonObject["turn_last_tm"].getAs<String>()
            val backFirstTimeSat = jsonObject["turn_first_tm_sat"].getAs<String>()
            val backLastTimeSat = jsonObject["turn_last_tm_sat"].getAs<String>()
            val arriveCycle = jsonObject["day_busdispt"].getAs<String>()
            val arriveCycleSat = jsonObject["satday_busdispt"].getAs<String>()
            val companyData = jsonObject["compnm"].getAs<String>()
            @Suppress("SpellCheckingInspection") val companyTel = jsonObject["telephone"].getAs<String>()

            return ArrayList<InfoElement>().apply {
                add(SectionElement(busStopData, endBusStopData))
                // Plain time fields are tagged as weekday, and the fields ending in sat are tagged
                // as weekend.
                add(TimeElement(firstTime?.toMillisecondsOrNull(), lastTime?.toMillisecondsOrNull(), From.startingPoint, DayCondition.weekday))
                add(TimeElement(firstTimeSat?.toMillisecondsOrNull(), lastTimeSat?.toMillisecondsOrNull(), From.startingPoint, DayCondition.weekend))
                // The turn fields give the times for trips that start from the ending point.
                add(TimeElement(backFirstTime?.toMillisecondsOrNull(), backLastTime?.toMillisecondsOrNull(), From.endingPoint, DayCondition.weekday))
                add(TimeElement(backFirstTimeSat?.toMillisecondsOrNull(), backLastTimeSat?.toMillisecondsOrNull(), From.endingPoint, DayCondition.weekend))
                // The dispatch interval is given in minutes and stored in milliseconds, so "15"
                // becomes 15 × 60000 = 900000.
                add(IntervalElement(arriveCycle?.toIntOrNull()?.times(1000L * 60L), null, null, DayCondition.weekday))
                add(IntervalElement(arriveCycleSat?.toIntOrNull()?.times(1000L * 60L), null, null, DayCondition.weekend))
                // The company name and telephone are kept as strings, either of which may be null.
                @Suppress("SpellCheckingInspection") add(CompanyElement(companyData, companyTel))
            }
        }
    }
}
