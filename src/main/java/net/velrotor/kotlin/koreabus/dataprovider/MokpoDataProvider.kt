/*
 * Fetches Mokpo bus data by posting form parameters to the city's BIS endpoints and mapping each
 * JSON "resultList" array into Route, BusStop and info models. Each load method takes an ID from
 * its argument and returns a failure Result early if the ID is missing or the HTTP call reports an
 * exception. Otherwise it builds the model objects field by field. Route lists for a stop already
 * carry arrival data, so the stop-level arrival call reuses the route loader. Every model built
 * here takes its area from the open area property, which subclasses may override.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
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
import net.velrotor.kotlin.utility.asOrNull
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.toMillisecondsOrNull

open class MokpoDataProvider : DataProvider {

    open val area: Area = Area.MOKPO

    open val subAreaCode: String = "324"

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {

        // A stop without an ID fails with BusStopException before any network request is made.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val parameters = mapOf(
            "stop_id" to busStopID,
            "locale" to "ko"
        )

        val response = HTTPRequestUtility.instance
            .requestSync<JsonObject>("https://its.mokpo.go.kr/bis/selectBusStopRouteList.do",
                "POST", parameters, null, null, "utf-8", true)

        // A request or parse failure is passed through unchanged; from here on the response value
        // is read with !! as present.
        response.exception?.let { return Result(it) }

        val jsonData = response.value!!
        val resultList = jsonData["resultList"]?.asOrNull<JsonArray>()

        // If resultList is absent or is not an array, the result is an empty Routes rather than an
        // error.
        val routes = resultList?.map {

            val json = it.asJsonObject

            Route().apply {
                // The qualified this is needed because Route has its own area property inside
                // apply.
                area = this@MokpoDataProvider.area
                routeID = json["ROUTE_ID"]?.asOrNull<Long>()?.toString()
                name = json["ROUTE_NAME"]?.asOrNull<String>()
                firstBusStopName = json["ST_STOP_NAME"]?.asOrNull<String>()
                lastBusStopName = json["ED_STOP_NAME"]?.asOrNull<String>()

                val provideType = json["PROVIDE_TYPE"]?.asOrNull<String>()
                val rStop = json["RSTOP"]?.asOrNull<String>()
                val lastStopName = json["LAST_STOP_NAME"]?.asOrNull<String>()

                // Both PROVIDE_TYPE and RSTOP go through the same ArrivalInfo.parse call, in that
                // order, and each does so only when present.
                val arrivalInfo = Route.ArrivalInfo().apply {
                    provideType?.let { parse(it) }
                    rStop?.let { parse(it) }

                    // The bus's current position is known only by name, so the stop built here
                    // carries just the area and name.
                    lastStopName?.let { currentBusStop = BusStop().apply { area = this@MokpoDataProvider.area; name = it } }
                }

                // The route is returned either way, but it gets an arrival entry only when the
                // parsed info passes isValid.
                if (arrivalInfo.isValid()) arrivalInfos.add(arrivalInfo)

            }
        } ?: listOf()

        return Result(Routes(routes.toMutableList()))
    }

    /**
     * True because loadRoutesOf fills each route's arrivalInfos.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = true

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrival data for a single route at a single stop is not offered, so callers always
        // receive NotSupportedException.
        return Result(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {

        val routeID = route.routeID ?: return Result(RouteException())

        val parameters = mapOf(
            "route_id" to routeID,
            "locale" to "ko"
        )

        val response = HTTPRequestUtility.instance
            .requestSync<JsonObject>("https://its.mokpo.go.kr/bis/showBusRouteList.do",
                "POST", parameters, null, null, "utf-8", true)

        response.exception?.let { return Result(it) }

        val jsonData = response.value!!
        val resultList = jsonData.getAsJsonArray("resultList")

        val busStops = resultList.map {

            val json = it.asJsonObject

            BusStop().apply {
                area = this@MokpoDataProvider.area
                busStopID = json["STOP_ID"]?.asOrNull<Long>()?.toString()
                shortBusStopID = json["SERVICE_ID"]?.asOrNull<Long>()?.toString()
                name = json["STOP_NAME"]?.asOrNull<String>()
                latitude = json["LAT"]?.asOrNull<Double>()
                longitude = json["LNG"]?.asOrNull<Double>()
                // The stop's ROUTE_ORD is kept as metadata only when it reads as an Int; otherwise
                // no meta entry is added.
                json["ROUTE_ORD"]?.asOrNull<Int>()?.let {
                    addMeta("ROUTE_ORD", it)
                }
            }
        }

        return Result(BusStops(busStops.toMutableList()))
    }

    /**
     * This uses the same route_id request as loadBusStopsOf, but the detail endpoint also reports,
     * per stop, a vehicle PLATE_NO and an EVENT.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {

        val routeID = route.routeID ?: return Result(RouteException())

        val parameters = mapOf(
            "route_id" to routeID,
            "locale" to "ko"
        )

        val response = HTTPRequestUtility.instance
            .requestSync<JsonObject>("https://its.mokpo.go.kr/bis/selectBusRouteListDetail.do",
                "POST", parameters, null, null, "utf-8", true)

        response.exception?.let { return Result(it) }

        val jsonData = response.value!!
        val resultList = jsonData.getAsJsonArray("resultList")

        val busStops = resultList.map {

            val json = it.asJsonObject

            BusStop().apply {
                area = this@MokpoDataProvider.area
                busStopID = json["STOP_ID"]?.asOrNull<Long>()?.toString()
                shortBusStopID = json["SERVICE_ID"]?.asOrNull<Long>()?.toString()
                name = json["STOP_NAME"]?.asOrNull<String>()
                json["ROUTE_ORD"]?.asOrNull<Int>()?.let {
                    addMeta("ROUTE_ORD", it)
                }

                val busNumber = json["PLATE_NO"]?.asOrNull<String>()
                val eventData = json["EVENT"]?.asOrNull<String>()

                val arrivalInfo = BusStop.ArrivalInfo().also {
                    busNumber?.let { busNumber -> it.busNumber = busNumber }
                    // "출발" (departed) maps to left and "도착" (arrived) maps to arrived; any other
                    // value leaves the state at its default.
                    when (eventData) {
                        "출발" -> it.state = BusStop.ArrivalInfo.State.left
                        "도착" -> it.state = BusStop.ArrivalInfo.State.arrived
                    }
                }

                // Only stops reporting a plate number get an arrival entry, so stops without a
                // vehicle keep an empty arrivalInfos.
                if (arrivalInfo.busNumber != null) {
                    arrivalInfos.add(arrivalInfo)
                }

            }
        }

        return Result(BusStops(busStops.toMutableList()))
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean = false

    /**
     * Stop lists from loadBusStopsOf carry no arrivals, but per-stop arrivals can be loaded
     * separately through loadArrivalInfosOf(route).
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {

        val routeID = route.routeID ?: return Result(RouteException())

        val parameters = mapOf(
            "route_id" to routeID,
            "locale" to "ko"
        )

        val response = HTTPRequestUtility.instance
            .requestSync<JsonObject>("https://its.mokpo.go.kr/bis/selectBusRouteInfo.do",
                "POST", parameters, null, null, "utf-8", true)

        response.exception?.let { return Result(it) }

        val infoElements = mutableListOf<InfoElement>()

        val infoData = response.value!!

        val resultList = infoData.getAsJsonArray("resultList")

        // Only the first row is read; an empty resultList yields an empty info list.
        resultList.firstOrNull()?.asJsonObject?.let {

            // Left-padding to four digits turns a value such as "530" into "0530" before it is
            // converted.
            val startTime = it["START_TIME"]?.asOrNull<String>()?.trim()?.padStart(length = 4, padChar = '0')
            val endTime = it["END_TIME"]?.asOrNull<String>()?.trim()?.padStart(length = 4, padChar = '0')

            // The TimeElement is added even when both times fail to convert and are null.
            infoElements.add(TimeElement(startTime?.toMillisecondsOrNull(), endTime?.toMillisecondsOrNull()))

            val allocTime = it["ALLOC_TIME"]?.asOrNull<String>()

            // The first space-separated token ending in "회" gives the count, so "12회" yields 12.
            // If there is no such token, or its prefix is not numeric, no CountElement is added.
            val intervalValue = allocTime?.let { raw ->
                raw.split(" ").firstOrNull { value -> value.endsWith("회") }?.let { processedRaw ->
                    processedRaw.replace("회", "").toIntOrNull()
                }
            }

            if (intervalValue != null) {
                infoElements.add(CountElement(count = intervalValue))
            }

            val intervalString = it["T_ALLOC_TIME"]?.asOrNull<String>()

            intervalString?.let { value ->

                val raw = value.replace("운행", "").let { processedValue -> processedValue.noWhitespaces }
                // After "운행" and all whitespace are removed, a value like "주중:10회, 주말:8회" splits
                // into "주중:10회" and "주말:8회".
                val splits = raw.split(",")

                splits.forEach { item ->
                    val elements = item.split(":")
                    // Items without a colon are skipped.
                    if (elements.size < 2) return@forEach
                    // "주중" means weekday and "주말" means weekend; any other prefix gives a null
                    // condition, but the element is still added.
                    val dayCondition = when (elements.firstOrNull()) {
                        "주중" -> DayCondition.weekday
                        "주말" -> DayCondition.weekend
                        else -> null
                    }

                    // Only the text between the first and second colon is parsed; anything after a
                    // second colon is ignored.
                    infoElements.add(CountElement(condition = dayCondition).parse(elements[1]))
                }

            }
        }


        return Result(infoElements)
    }
}
