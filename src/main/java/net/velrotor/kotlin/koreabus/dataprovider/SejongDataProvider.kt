/*
 * Fetches Sejong bus data from the city's bus information web service and maps the JSON replies
 * into Route and BusStop models. The three loaders that go to the network first require an ID,
 * post it through requestJsonObject, and return any exception from that call inside Result.
 * Otherwise they map one named array from the reply item by item, and treat a missing or non-array
 * field as an empty list. Arrival data for a stop comes back on its Route objects, and live bus
 * positions come back as stops holding an arrived bus. Route info needs no request because it
 * reads the route's meta object.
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
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.findInt
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class SejongDataProvider: DataProvider
{
    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    // Together with the flags around it, this says arrival data for a stop is carried on the Route
    // objects from loadRoutesOf, not on stops returned by loadBusStopsOf.
    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    // Null when the element is missing or not a string-convertible primitive
    private val JsonElement.asStringOrNull: String?
        get() = try { asString } catch (e: Exception) { null }

    // Null when the element is not a JSON array
    private val JsonElement.asJsonArrayOrNull: JsonArray?
        get() = try { asJsonArray } catch (e: Exception) { null }

    // Sends a POST request and parses the response body as a JSON object
    private fun requestJsonObject(url: String, parameters: Map<String, String>): HTTPRequestUtility.Response<JsonObject>
    {
        val response = HTTPRequestUtility.instance.requestSync(url, "POST", parameters, null, null, "utf-8", true)
        val value = response.value
        var exception = response.exception
        // A reply with neither a body nor an error is turned into ResponseStringIsNullException,
        // so the caller still gets a reason.
        if (exception == null && value == null)
        {
            exception = ResponseStringIsNullException()
        }

        // A body that parses but is not a JSON object becomes JSONException and falls through to
        // the final return, while an exception thrown during parsing is returned as it is.
        if (value != null)
        {
            try
            {
                val jsonObject = value.toJsonObjectOrNull()
                if (jsonObject != null)
                {
                    return HTTPRequestUtility.Response(jsonObject)
                }
                exception = JSONException()
            }
            catch (e: Exception)
            {
                return HTTPRequestUtility.Response(exception = e)
            }
        }

        // Every path returns either a parsed object or a non-null exception, which is why the
        // loaders can use value!! once exception is null.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    override fun loadRoutesOf(busStop: BusStop): Result<Routes>
    {
        // A stop without an ID fails with BusStopException before any request is made.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())
        val parameters = mapOf(
            "busStopId" to busStopID
        )

        val response = requestJsonObject(
            "https://bis.sejong.go.kr/mobile/traffic/searchBusStopRoute.do",
            parameters
        )
        val exception = response.exception
        if (exception != null)
        {
            return Result(exception)
        }

        // When the list is absent, the result is a successful but empty Routes, not an error.
        val array = response.value!!.get("busStopRouteList")?.asJsonArrayOrNull ?: JsonArray()

        return Result(Routes(
            array.map {
                val item = it.asJsonObject

                Route().apply {
                    area = Area.SEJONG

                    routeID = item.get("route_id")?.asStringOrNull
                    name = item.get("route_name")?.asStringOrNull
                    firstBusStopName = item.get("st_stop_name")?.asStringOrNull
                    lastBusStopName = item.get("ed_stop_name")?.asStringOrNull

                    // The route type code is trimmed before the lookup, so padded codes still
                    // match a key in the map.
                    type = item.get("route_type")?.asStringOrNull?.trim()?.let { StaticValue.sejongRouteTypeCodeMap[it] }

                    val arrivalInfoString = item.get("provide_type")?.asStringOrNull
                    val arrivalRStopString = item.get("rstop")?.asStringOrNull

                    val lastStopName = item.get("last_stop_name")?.asStringOrNull

                    // Skip arrival info when the provider reports "no information"
                    if (arrivalInfoString?.noWhitespaces?.contains("정보없음") != true)
                    {
                        arrivalInfos.add(Route.ArrivalInfo().apply {
                            parse(arrivalInfoString ?: "")
                            if (lastStopName != null)
                            {
                                // The bus's last stop is known only by name, so the BusStop built
                                // here has an area and a name but no ID.
                                currentBusStop = BusStop().also {
                                    it.area = Area.SEJONG
                                    it.name = lastStopName
                                }
                            }

                            // If an integer can be found in rstop, it becomes the remaining stop
                            // count. Otherwise any non-empty text is kept as an additional
                            // component.
                            val count = arrivalRStopString?.findInt()

                            if (count != null)
                            {
                                estimatedBusStopCount = count
                            }
                            else
                            {
                                if (arrivalRStopString != null && String.isNotEmpty(arrivalRStopString))
                                {
                                    additionalComponents.add(arrivalRStopString)
                                }
                            }
                        })
                    }
                }
            }.toMutableList()
        ))
    }

    // A stop's arrivals are the same route list, produced by the same request.
    override fun loadArrivalInfosOf(busStop: BusStop) = loadRoutesOf(busStop)
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route) = Result<List<Route.ArrivalInfo>>(NotSupportedException())

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())
        val parameters = mapOf(
            "busRouteId" to routeID
        )

        val response = requestJsonObject(
            "https://bis.sejong.go.kr/mobile/traffic/searchBusRouteDetail.do",
            parameters
        )
        val exception = response.exception
        if (exception != null)
        {
            return Result(exception)
        }

        // Each item becomes one stop, in the order the service lists them along the route.
        val array = response.value!!.get("busRouteDetailList")?.asJsonArrayOrNull ?: JsonArray()

        return Result(BusStops(
            array.map {
                val item = it.asJsonObject

                BusStop().apply {
                    area = Area.SEJONG

                    busStopID = item.get("stop_id")?.asStringOrNull
                    shortBusStopID = item.get("service_id")?.asStringOrNull?.trim()
                    name = item.get("stop_name")?.asStringOrNull?.trim()
                    // Coordinates come as strings, and unparseable values leave latitude or
                    // longitude null.
                    latitude = item.get("lat")?.asStringOrNull?.toDoubleOrNull()
                    longitude = item.get("lng")?.asStringOrNull?.toDoubleOrNull()

                    // The check runs on the trimmed value. A service_id of " 0 " therefore counts
                    // as "0" and is replaced by stop_id, as is any value containing 없음.
                    if ((shortBusStopID?.contains("없음") ?: false) || shortBusStopID == "0")
                    {
                        shortBusStopID = busStopID
                    }
                }
            }.toMutableList()
        ))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops>
    {
        val routeID = route.routeID ?: return Result(RouteException())

        val parameters = mapOf(
            "busRouteId" to routeID
        )

        val response = requestJsonObject(
            "https://bis.sejong.go.kr/web/traffic/searchBusRealLocationDetail.do",
            parameters
        )
        val exception = response.exception
        if (exception != null)
        {
            return Result(exception)
        }

        // Each live location entry becomes its own BusStop with only stop_id set. Two buses at one
        // stop give two entries, each holding a single arrived ArrivalInfo with the plate number.
        return Result(BusStops(
            (response.value!!.get("busRealLocList")?.asJsonArrayOrNull ?: JsonArray()).map {
                BusStop().apply {
                    area = Area.SEJONG

                    val item = it.asJsonObject

                    busStopID = item.get("stop_id")?.asStringOrNull

                    arrivalInfos.add(BusStop.ArrivalInfo().apply {
                        state = BusStop.ArrivalInfo.State.arrived
                        busNumber = item.get("plate_no")?.asStringOrNull
                    })
                }
            }.toMutableList()
        ))
    }

    override fun loadInfoOf(route: Route): Result<List<InfoElement>>
    {
        // Info is read only from meta already attached to the route; without it the call reports
        // NotSupportedException.
        val meta = route.meta ?: return Result(NotSupportedException())
        val start = meta.get("start_time")?.asStringOrNull
        val end = meta.get("end_time")?.asStringOrNull
        val interval = meta.get("alloc_time")?.asStringOrNull

        val time = TimeElement()
        val count = CountElement()
        // Both elements are always returned, even when every field below stays null.
        val list = mutableListOf<InfoElement>(time, count)

        if (start != null)
        {
            // A start or end time that cannot be converted leaves that field null.
            time.startTime = start.toMillisecondsOrNull()
        }
        if (end != null)
        {
            time.endTime = end.toMillisecondsOrNull()
        }
        if (interval != null)
        {
            // The count is the integer in the first run of digits followed by 회 in alloc_time; for
            // example, "12회" yields 12. With no such match the count stays null.
            count.count = interval.matches("\\d+회").firstOrNull()?.findInt()
        }

        return Result(list)
    }
}
