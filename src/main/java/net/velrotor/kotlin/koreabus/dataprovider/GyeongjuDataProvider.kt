/*
 * Fetches Gyeongju bus data from the city's ITS web endpoints through synchronous POST requests
 * and maps the JSON replies into Route and BusStop models. Each loader takes an ID from the given
 * model and posts it as a form field. It turns a missing or unparsable reply into a failed Result,
 * then reads named arrays field by field. Route loading joins the routes that serve a stop with
 * the live arrivals there, merging entries that compare equal. Several interface methods delegate
 * to these two loaders, and one always reports no support.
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
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

// Reads a value from a JSON element, yielding null when the element has another type.
private inline fun <T> JsonElement.tryOrNull(block: JsonElement.() -> T): T? {
    // The block runs with the element as its receiver, so any exception from a Gson accessor (for
    // example asLong on non-numeric text) becomes null.
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}

/**
 * Holds no state; every loader makes its own blocking request and builds new model objects.
 */
class GyeongjuDataProvider : DataProvider {

    /**
     * Fails with BusStopException before any network call when the stop has no ID.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID.let {
            if (it == null) return Result(BusStopException())

            it
        }

        val url = "https://its.gyeongju.go.kr/bstopLineBusArriveInfoAjax.do"

        val params = mapOf(
            "bStopid" to busStopID
        )

        // The call blocks until the reply arrives and yields a Response carrying either the body
        // string or an exception.
        val response = HTTPRequestUtility.getInstance().requestSync(url, "POST", params, null, null, "utf-8", true)

        // A null body returns at once with the request's exception, or with
        // ResponseStringIsNullException if none was recorded. A body that yields no object becomes
        // a Response holding JSONException, so parse failures reach the check below.
        val json = when (val responseString = response.value) {
            null -> {
                response.exception.let {
                    return if (it == null) Result(ResponseStringIsNullException()) else Result(it)
                }
            }
            else -> responseString.let {
                try {
                    it.toJsonObjectOrNull()?.let { jsonObject -> HTTPRequestUtility.Response<JsonObject>(jsonObject) }
                        ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
        }

        // Past this check json.value is non-null, which the !! accesses rely on.
        json.exception?.let { return Result(it) }

        // A missing key or a non-array value gives null, which leads to an empty list rather than
        // an error.
        val bstopPerRouteList = json.value!!.get("bstopPerRouteList")?.let {
            try {
                it.asJsonArray
            } catch (e: Exception) {
                null
            }
        }

        // Builds routes without arrivals. ROUTE_WAYPOINT is split on underscores and its first
        // piece is dropped: "A_B_C" gives type "B, C". With fewer than two pieces, type stays
        // unset.
        val emptyRoutes = bstopPerRouteList?.map {
            val element = it.asJsonObject

            val route = Route()
            route.area = Area.GYEONGJU
            // Both lists read ROUTE_ID as a number rendered back to text, so IDs from either list
            // share one form.
            route.routeID = element.get("ROUTE_ID")?.tryOrNull { asLong }?.toString()
            route.name = element.get("ROUTE_NAME")?.tryOrNull { asString }
            var meta: MutableList<String>? = element.get("ROUTE_WAYPOINT")?.tryOrNull { asString }?.split("_")?.toMutableList()
            if (meta == null || meta.size < 2) return@map route

            meta.removeAt(0)

            route.type = meta.joinToString(", ")

            return@map route
        }?.toMutableList() ?: mutableListOf()

        val busArriveInfoList = json.value!!.get("busArriveInfoList")?.let {
            try {
                it.asJsonArray
            } catch (e: Exception) {
                null
            }
        }

        // Each arrival entry becomes its own route holding one ArrivalInfo, whose current stop
        // carries only a name.
        val filledRoutes = busArriveInfoList?.map f@{
            val element = it.asJsonObject

            val route = Route()
            route.area = Area.GYEONGJU
            route.routeID = element.get("ROUTE_ID")?.tryOrNull { asLong }?.toString()
            route.name = element.get("ROUTE_NAME")?.tryOrNull { asString }
            route.type = element.get("ROUTE_TYPE_NAME")?.tryOrNull { asString }

            val arrivalInfo = Route.ArrivalInfo()
            // Two display fields are fed to parse in turn, so one ArrivalInfo gathers both.
            arrivalInfo.parse(element.get("REMAIN_MI_VIEW")?.tryOrNull { asString } ?: "")
            arrivalInfo.parse(element.get("REMAIN_BSTOP_CNT_VIEW")?.tryOrNull { asString } ?: "")
            arrivalInfo.busNumber = element.get("CARREG_NO")?.tryOrNull { asString }

            val stop = BusStop()
            stop.area = Area.GYEONGJU
            stop.name = element.get("R_BSTOP_NAME")?.tryOrNull { asString }

            arrivalInfo.currentBusStop = stop

            route.arrivalInfos.add(arrivalInfo)

            return@f route
        } ?: listOf()

        // Every listed route that equals an arrival route, by Route's equality, absorbs it through
        // merge. An arrival with no match is appended. Because the list grows, a second arrival
        // for the same unmatched route then merges into the first appended entry.
        for (item in filledRoutes) {
            val filteredEmptyRoutes = emptyRoutes.filter { it == item }
            if (filteredEmptyRoutes.isNotEmpty()) {
                for (emptyRoute in filteredEmptyRoutes) {
                    emptyRoute.merge(item)
                }
            } else {
                emptyRoutes.add(item)
            }
        }

        return Result(Routes(emptyRoutes))
    }

    /**
     * Routes from loadRoutesOf already carry arrivals, so the same result is returned.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return loadRoutesOf(busStop)
    }

    /**
     * Always fails; per-route arrivals at a single stop are not offered.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    /**
     * Fails with RouteException before any network call when the route has no ID.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID.let {
            if (it == null) return Result(RouteException())

            it
        }

        val url = "https://its.gyeongju.go.kr/buslocationPopupInfo.do"

        val params = mapOf(
            "routeId" to routeID
        )

        val response = HTTPRequestUtility.getInstance().requestSync(url, "POST", params, null, null, "utf-8", true)

        val json = when (val responseString = response.value) {
            null -> {
                response.exception.let {
                    return if (it == null) Result(ResponseStringIsNullException()) else Result(it)
                }
            }
            else -> responseString.let {
                try {
                    it.toJsonObjectOrNull()?.let { jsonObject -> HTTPRequestUtility.Response<JsonObject>(jsonObject) }
                        ?: HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
        }

        // Past this check json.value is non-null.
        json.exception?.let { return Result(it) }

        // Each searchList entry becomes one stop of the route, kept in the reply's order.
        val searchList = json.value!!.get("searchList")?.let {
            try {
                it.asJsonArray
            } catch (e: Exception) {
                null
            }
        }

        return Result(searchList?.map {
            val element = it.asJsonObject

            val stop = BusStop()
            stop.area = Area.GYEONGJU
            // BSTOP_ID is read as a number, while SBSTOP_ID is read as text.
            stop.busStopID = element.get("BSTOP_ID")?.tryOrNull { asLong }?.toString()
            stop.shortBusStopID = element.get("SBSTOP_ID")?.tryOrNull { asString }
            stop.name = element.get("SBSTOP_NAME")?.tryOrNull { asString }

            // A bus registration number means a bus is currently at this stop.
            val num = element.get("CARREG_NO")?.tryOrNull { asString }
            if (String.isNotEmpty(num)) {
                val arrivalInfo = BusStop.ArrivalInfo()
                arrivalInfo.state = BusStop.ArrivalInfo.State.arrived
                arrivalInfo.busNumber = num

                // The type is read as text and then converted. 1 sets lowBus, 2 adds the label
                // 좌석버스, and any other value or unparsable text leaves the arrival as it is.
                val type = element.get("BUS_RUN_TYPE")?.tryOrNull { asString }?.toIntOrNull()
                when (type) {
                    1 -> arrivalInfo.lowBus = true
                    2 -> arrivalInfo.additionalComponents.add("좌석버스")
                    else -> {  }
                }

                stop.arrivalInfos.add(arrivalInfo)
            }

            return@map stop
        }?.toMutableList().let { BusStops(it ?: mutableListOf()) })
    }

    /**
     * Stops from loadBusStopsOf already carry arrivals, so the same result is returned.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

    /**
     * Requires route.meta and fails with NotSupportedException without it.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val meta = route.meta ?: return Result(NotSupportedException())

        val timeElement = TimeElement(
            meta.get("FIRST_RUN_HHMI")?.tryOrNull { asString }?.toMillisecondsOrNull(),
            meta.get("LAST_RUN_HHMI")?.tryOrNull { asString }?.toMillisecondsOrNull()
        )

        // MAX_HEAD is treated as minutes and converted to milliseconds: "15" gives 15 × 60000 =
        // 900000. The first interval value stays null.
        val intervalElement = IntervalElement(
            null,
            meta.get("MAX_HEAD")?.tryOrNull { asString }?.toIntOrNull()?.times(60 * 1000)?.toLong()
        )

        // Missing or unparsable fields leave nulls inside the elements instead of failing the
        // Result.
        return Result<List<InfoElement>>(listOf(timeElement, intervalElement))
    }

    /**
     * All three flags return true, because both loaders fill arrival data into what they return.
     */
    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return true
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }
}
