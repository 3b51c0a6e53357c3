/*
 * Fetches Yeosu bus data over HTTP and maps the JSON replies into Route, BusStop and info-element
 * models. Each loader POSTs one ID parameter with a fixed User-Agent header, turns the reply into
 * a JSON object or a failure through unwrapJsonObject, then reads the array at data.resultList
 * through lenient accessors that turn unreadable fields into null. Arrivals arrive inside the
 * route and stop listings, so the arrival loaders delegate to the listing loaders and the
 * capability flags return true. Route info is built from route.meta alone, with no request.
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
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class YeosuDataProvider : DataProvider {

    /**
     * Desktop browser User-Agent sent as the only header on both POST requests below.
     */
    private val userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID fails with BusStopException before any network call is made.
        val busStopID = busStop.busStopID ?: return Result(exception = BusStopException())

        val params = mapOf("stopId" to busStopID)
        val headers = mapOf("User-Agent" to userAgent)
        // Synchronous request, so it blocks the calling thread until the reply or failure arrives.
        val response = HTTPRequestUtility.getInstance().requestSync("https://its.yeosu.go.kr/bus/getArrivalScheduleList", "POST", params, null, headers, "utf-8", true)
        val (data, exception) = response.unwrapJsonObject()
        if (exception != null) {
            return Result(exception = exception)
        }

        // unwrapJsonObject pairs a null exception only with a parsed object, so data is non-null
        // here; a missing or non-array resultList gives an empty Routes, not an error.
        val resultList = data!!.getAsJsonObject("data")["resultList"]?.asJsonArrayOrNull
        val recentRoutes = resultList?.map {
            val item = it.asJsonObject
            val route = Route().apply {
                this.area = Area.YEOSU
                // Read as a long and re-rendered, so a numeric 1010 becomes "1010"; an unreadable
                // ID leaves routeID null, and loadBusStopsOf then fails with RouteException for
                // that route.
                this.routeID = item["ROUTE_ID"]?.asLongOrNull?.toString()
                this.name = item["ROUTE_NAME"]?.asStringOrNull
                this.direction = item["DIRECTION_EXPLAIN"]?.asStringOrNull
            }

            val remainedStops = item["RSTOP_ADD"]?.asStringOrNull
            val remainedTime = item["RTIME"]?.asLongOrNull
            val busNumber = item["PLATE_NO"]?.asStringOrNull
            val lastBusStopName = item["LAST_STOP_NAME"]?.asStringOrNull

            val arrivalInfo = Route.ArrivalInfo().apply {
                if (remainedStops != null) {
                    parse(remainedStops)
                }

                // RTIME is treated as minutes, e.g. 7 becomes 420 seconds, and is kept only when
                // parsing RSTOP_ADD produced a stop count, so a time with no count is dropped.
                if (remainedTime != null && this.estimatedBusStopCount != null) {
                    this.estimatedSeconds = remainedTime.toInt() * 60
                }

                if (busNumber != null) {
                    this.busNumber = busNumber
                }

                if (lastBusStopName != null) {
                    this.currentBusStop = BusStop().apply {
                        this.area = Area.YEOSU
                        this.name = lastBusStopName
                    }
                }
            }
            // Invalid arrival infos are discarded, but the route is still returned with no
            // arrivals.
            if (arrivalInfo.isValid()) {
                route.arrivalInfos.add(arrivalInfo)
            }

            return@map route
        } ?: emptyList()

        return Result(Routes(recentRoutes.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // The route listing already carries arrival data, so the same request serves both calls.
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Always fails with NotSupportedException, whatever stop and route are passed.
        return Result(exception = NotSupportedException())
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(exception = RouteException())

        val params = mapOf("routeId" to routeID)
        val headers = mapOf("User-Agent" to userAgent)
        val response = HTTPRequestUtility.getInstance().requestSync("https://its.yeosu.go.kr/bus/getRealtimeBusLocPopList", "POST", params, null, headers, "utf-8", true)
        val (data, exception) = response.unwrapJsonObject()
        if (exception != null) {
            return Result(exception = exception)
        }

        val results = data!!.getAsJsonObject("data")["resultList"]?.asJsonArrayOrNull
        val busStops = results?.map {
            val item = it.asJsonObject
            val busStop = BusStop().apply {
                this.area = Area.YEOSU
                // Both IDs are read as numbers and re-rendered as strings; unreadable values leave
                // them null.
                this.busStopID = item["STOP_ID"]?.asLongOrNull?.toString()
                this.shortBusStopID = item["SERVICE_ID"]?.asLongOrNull?.toString()
                this.name = item["STOP_NAME"]?.asStringOrNull
                this.latitude = item["LAT"]?.asDoubleOrNull
                this.longitude = item["LNG"]?.asDoubleOrNull
            }
            val plateNumber = item["PLATE_NO"]?.asStringOrNull
            // A plate number longer than four characters marks a bus at this stop as arrived;
            // shorter or missing plates leave the stop with no arrivals.
            if (plateNumber != null && plateNumber.length > 4) {
                val arrivalInfo = BusStop.ArrivalInfo().apply {
                    this.state = BusStop.ArrivalInfo.State.arrived
                    this.busNumber = plateNumber
                    // Only the exact string "1" sets lowBus; any other value leaves its default.
                    if (item["LOW_FLAG"]?.asStringOrNull == "1") {
                        this.lowBus = true
                    }
                }
                busStop.arrivalInfos.add(arrivalInfo)
            }
            busStop
        } ?: emptyList()
        return Result(BusStops(busStops.toMutableList()))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without meta yields an empty success rather than an error.
        val meta = route.meta ?: return Result(emptyList())

        return buildList<InfoElement> {
            // Added first in every case, even when both times are missing or fail to convert.
            add(TimeElement(
                meta["START_TIME"]?.asStringOrNull?.toMillisecondsOrNull(),
                meta["END_TIME"]?.asStringOrNull?.toMillisecondsOrNull(),
            ))

            // Takes the first space-separated token ending in "회" and parses what precedes it,
            // e.g. "45회" gives 45; a token that isn't a number adds no CountElement.
            val allocTimeCount = meta["ALLOC_TIME"]?.asStringOrNull?.let {
                it.split(" ").firstOrNull { it.endsWith("회") }?.replace("회", "")?.toIntOrNull()
            }
            if (allocTimeCount != null) {
                add(CountElement(allocTimeCount))
            }

            // Drops "운행", runs the whitespace helper and splits on commas into label:value pairs,
            // e.g. "주중: 30회, 주말: 20회" yields "주중:30회" and "주말:20회"; a pair without a colon is
            // skipped.
            meta["T_ALLOC_TIME"]?.asStringOrNull?.replace("운행", "")?.noWhitespaces?.split(",")?.forEach {
                val element = it.split(":")
                if (element.size < 2) {
                    return@forEach
                }
                // "주중" maps to weekday and "주말" to weekend; any other label still adds a
                // CountElement with a null condition, parsed from the text after the first colon.
                val condition = when (element.firstOrNull()) {
                    "주중" -> DayCondition.weekday
                    "주말" -> DayCondition.weekend
                    else -> null
                }
                add(CountElement(condition = condition).parse(element[1]))
            }
        }.let { Result(it) }
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return true
    }

    // Parses the response string as a JSON object, yielding either the object or the cause of failure.
    private fun HTTPRequestUtility.Response<String>.unwrapJsonObject(): Pair<JsonObject?, Exception?> {
        val string = value
        var exception: Exception? = this.exception
        if (exception == null && string == null) {
            exception = ResponseStringIsNullException()
        }
        // A present string is parsed even if the response also carries an exception, and a
        // successful parse wins over that exception.
        if (string != null) {
            try {
                val jsonObject = string.toJsonObjectOrNull()
                if (jsonObject != null) {
                    return Pair(jsonObject, null)
                }
                exception = JSONException()
            } catch (e: Exception) {
                // A parser that throws returns its own exception instead of JSONException.
                return Pair(null, e)
            }
        }
        // The fallback guarantees a non-null exception whenever the object is null, which the
        // callers' data!! depends on.
        return Pair(null, exception ?: UnknownHTTPException())
    }

    // Lenient conversions: any failure while reading the element yields null.
    private val JsonElement.asStringOrNull: String?
        get() = try {
            // A JSON null or a nested object or array throws here and so reads as null.
            asString
        } catch (e: Exception) {
            null
        }

    private val JsonElement.asLongOrNull: Long?
        get() = try {
            asLong
        } catch (e: Exception) {
            null
        }

    private val JsonElement.asDoubleOrNull: Double?
        get() = try {
            asDouble
        } catch (e: Exception) {
            null
        }

    private val JsonElement.asJsonArrayOrNull: JsonArray?
        get() = try {
            // A non-array element, such as an object or primitive, throws and reads as null, which
            // callers turn into an empty list.
            asJsonArray
        } catch (e: Exception) {
            null
        }
}
