package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GyeonggiDataProvider : DataProvider {

    private fun densityString(densityCode: String): String? {
        return when (densityCode) {
            "3" -> "여유"
            "4" -> "보통"
            "5" -> "혼잡"
            "6" -> "매우혼잡"
            else -> null
        }
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Reads a JSON value as a string, or null when it is missing or not a primitive
        fun JsonElement?.stringOrNull(): String? {
            if (this == null) return null
            return try {
                asString
            } catch (e: Exception) {
                null
            }
        }

        // Without a route ID no request is made.
        val routeID = route.routeID ?: return Result<BusStops>(RouteException())

        // Bus stop loading via HTTP
        val response = HTTPRequestUtility.instance.requestSync(
            "https://www.gbis.go.kr/gbis2014/schBusAPI.action",
            "POST",
            mapOf("cmd" to "searchRouteJson", "routeId" to routeID),
            null,
            null,
            "utf-8",
            true
        )
        val value = response.value
        var exception: Exception? = response.exception
        // A response with neither a value nor an exception is still treated as a failure.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // Converts the response string into a JSON object
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (value != null) {
                try {
                    val jsonObject = value.toJsonObjectOrNull()
                    if (jsonObject != null) {
                        return@run HTTPRequestUtility.Response(jsonObject)
                    }
                    // The text did not parse into an object. This sets JSONException and falls
                    // through to the error Response below.
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            // Always carries an exception, falling back to UnknownHTTPException when none was
            // recorded.
            HTTPRequestUtility.Response<JsonObject>(exception = exception ?: UnknownHTTPException())
        }
        val responseException = jsonResponse.exception
        if (responseException != null) {
            return Result<BusStops>(responseException)
        }

        // region nullable
        val region = route.region ?: route.meta?.get("region").stringOrNull()
        val routeTypeCode = route.meta?.get("typeCode").stringOrNull()

        val parseBusStop: (JsonObject) -> BusStop = { jsonObject ->
            val busStop = BusStop()
            busStop.area = Area.GYEONGGI
            busStop.busStopID = jsonObject.get("stationId").stringOrNull()
            busStop.shortBusStopID = jsonObject.get("stationNo").stringOrNull()
            busStop.name = jsonObject.get("stationNm").stringOrNull()
            val subtitles = mutableListOf<String>()
            val gnm = jsonObject.get("gnm").stringOrNull()
            if (!gnm.isNullOrEmpty()) {
                subtitles.add(gnm)
            }
            when (jsonObject.get("stationTp").stringOrNull()) {
                "6" -> {
                    subtitles.add("미정차")
                }
            }
            if (subtitles.isNotEmpty()) {
                // The meta entry is added only when there is at least one subtitle.
                busStop.addMeta("subtitleComponents", subtitles)
            }
            busStop
        }

        // Reaching here means no exception was set. Only the parsed-object branch builds a
        // Response without one, so value is present.
        val json = jsonResponse.value!!
        // A missing section or list yields no stops for that direction rather than an error.
        val upBusStops = json.getAsJsonObject("result")?.getAsJsonObject("gg")?.getAsJsonObject("up")
            ?.getAsJsonArray("list")?.map {
                parseBusStop(it.asJsonObject)
            } ?: emptyList()
        val downBusStops = json.getAsJsonObject("result")?.getAsJsonObject("gg")?.getAsJsonObject("down")
            ?.getAsJsonArray("list")?.map {
                parseBusStop(it.asJsonObject)
            } ?: emptyList()
        val busStops = mapOf("U" to upBusStops, "D" to downBusStops)

        json.getAsJsonObject("result")?.getAsJsonObject("realTime")?.getAsJsonArray("list")
            ?.forEach { element ->
                val arrivalInfoJSONDescription = element.asJsonObject
                // An arrival without a direction cannot be placed and is skipped.
                val vehicleDirectionString = arrivalInfoJSONDescription.getAsJsonArray("busDirList")
                    ?.firstOrNull()?.asString ?: return@forEach
                val densityCode = arrivalInfoJSONDescription.get("density").stringOrNull()

                // check arrival or arriving
                val state = arrivalInfoJSONDescription.getAsJsonArray("busPosition")?.firstOrNull()?.asString
                val fromStationID = arrivalInfoJSONDescription.get("fromStationId").stringOrNull()
                val toStationID = arrivalInfoJSONDescription.get("toStationId").stringOrNull()
                val lowBus = arrivalInfoJSONDescription.getAsJsonArray("lowBusYn")?.firstOrNull()
                    ?.asString?.lowercase(Locale.getDefault()) == "y"
                val busNumber = arrivalInfoJSONDescription.getAsJsonArray("busNo")?.firstOrNull()?.asString
                val remainingSeatCount = arrivalInfoJSONDescription.getAsJsonArray("busSapceList")
                    ?.firstOrNull()?.asJsonObject?.get("remainSeatCnt1").stringOrNull()?.toIntOrNull()

                // Arrivals match a stop in their direction's list. State "1" matches the stop the
                // bus left (fromStationId), state "2" the stop it is heading to (toStationId). Any
                // other state or an unknown direction drops the arrival.
                val busStop = busStops[vehicleDirectionString]?.find {
                    when (state) {
                        "1" -> it.busStopID == fromStationID
                        "2" -> it.busStopID == toStationID
                        else -> false
                    }
                } ?: return@forEach
                val info = BusStop.ArrivalInfo()
                info.state = when (state) {
                    "1" -> BusStop.ArrivalInfo.State.arrived
                    "2" -> BusStop.ArrivalInfo.State.willArrive
                    else -> BusStop.ArrivalInfo.State.unknown
                }
                info.busNumber = busNumber
                info.lowBus = lowBus
                // The density label needs a qualifying route type and region. Codes outside 3–6
                // add nothing.
                if (isGyeonggiDensityAvailable(routeTypeCode, region) && densityCode != null) {
                    densityString(densityCode = densityCode)?.let {
                        info.additionalComponents.add("차내혼잡상태: $it")
                    }
                }
                // Seat counts are kept only for qualifying route types whose route ID is exactly 8
                // characters. Otherwise the value stays unset.
                if (isGyeonggiRemainingSeatCountAvailable(routeID, routeTypeCode)) {
                    info.remainingSeatCount = remainingSeatCount
                }
                busStop.arrivalInfos.add(info)
            }

        // Up stops come before down stops. The arrival infos were added to these same BusStop
        // objects, so the returned list carries them.
        return Result<BusStops>(BusStops((upBusStops + downBusStops).toMutableList()))
    }

    /**
     * Stops and arrivals come from the same request, so this reloads everything.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

    companion object {
        internal fun isGyeonggiDensityAvailable(
            routeTypeCode: String?,
            regionName: String?
        ) = routeTypeCode in setOf(
            "11", "12", "13", "14", "15", "16", "30"
        ) && regionName in setOf(Region.GYEONGGI, Region.SEOUL)

        internal fun isGyeonggiRemainingSeatCountAvailable(
            routeID: String?,
            routeTypeCode: String?
        ) = routeTypeCode in setOf(
            "11", "12", "13", "14", "15", "16", "30"
        ) && routeID?.length == 8
    }
}
