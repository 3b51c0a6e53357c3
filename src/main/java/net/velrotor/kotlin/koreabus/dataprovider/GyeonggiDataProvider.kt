package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

// Data provider for Gyeonggi buses.
class GyeonggiDataProvider : DataProvider {
    /**
     * Codes outside "1" to "4" give null, so no density component is added.
     */
    private fun densityString(densityCode: String): String? = when (densityCode) {
        "1" -> "여유"
        "2" -> "보통"
        "3" -> "혼잡"
        "4" -> "매우혼잡"
        else -> null
    }

    // Reads the element as T; null when T is not a supported type or the conversion fails.
    @Suppress("TooGenericExceptionCaught", "UNCHECKED_CAST")
    private inline fun <reified T> JsonElement.getAs(): T? {
        // Conversion errors, such as reading a number from a non-numeric element, are swallowed
        // and give null.
        return try {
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

    @Suppress("ComplexMethod", "ReturnCount", "NestedBlockDepth")
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // With no stop ID, the call fails without making any request.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val paramMap = mapOf(
                "cmd" to "searchBusStationJson",
                "stationId" to busStopID
        )
        val response = HTTPRequestUtility.getInstance()
                .requestSync("https://www.gbis.go.kr/gbis2014/schBusAPI.action", "POST", paramMap, null, null, "utf-8", true)

        val value = response.value
        // A transport exception takes precedence; a null body with no exception becomes
        // ResponseStringIsNullException.
        val exception = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        @Suppress("TooGenericExceptionCaught")
        val jsonObjectResponse: HTTPRequestUtility.Response<JsonObject> = if (value != null) {
            try {
                val obj = value.toJsonObjectOrNull()
                if (obj != null)
                    HTTPRequestUtility.Response(obj, null)
                else
                    HTTPRequestUtility.Response(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response(null, e)
            }
        } else {
            // This branch also covers a null body when no exception was recorded.
            HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
        }

        val responseException = jsonObjectResponse.exception
        if (responseException != null) {
            return Result(responseException)
        }

        // A missing "result" object or "busStationInfo" array yields an empty, still mutable list.
        var routeList = jsonObjectResponse.value!!.getAsJsonObject("result")?.getAsJsonArray("busStationInfo")?.map { routesJson ->
            val json = routesJson.asJsonObject
            Route().apply {
                area = Area.GYEONGGI
                routeID = json["routeId"]?.getAs()
                name = json["routeName"]?.getAs()
                region = json["regionName"]?.getAs()
                lastBusStopName = json["routeDestName"]?.getAs()

                json["routeTypeCd"]?.getAs<String>().also { typeCode ->
                    if (typeCode != null) {
                        this.type = StaticValue.gyeonggiRouteTypeCodeMap[typeCode]
                        // The code is kept in meta so the arrival pass can read it back by
                        // routeID.
                        this.addMeta("typeCode", typeCode)
                        // An empty code is not logged; only a non-empty code missing from the map
                        // is.
                        if (typeCode.isNotEmpty() && this.type == null) {
                            DataObject.log.w("gyeonggi unknown route type code = $typeCode, route = $this")
                        }
                    }
                }
            }
        }?.toMutableList() ?: mutableListOf()

        // This second pass must run after routeList is built, because type code and region are
        // looked up there by routeID.
        jsonObjectResponse.value!!.getAsJsonObject("result")?.getAsJsonArray("busArrivalInfo")?.map { routesJson ->
            val json = routesJson.asJsonObject
            Route().apply route@{
                area = Area.GYEONGGI
                routeID = json["routeId"]?.getAs()
                name = json["routeName"]?.getAs()
                // The type code comes from the meta stored in the first pass; it is null when no
                // station-info route shares this routeID.
                val typeCode = routeList.firstOrNull { it.routeID == routeID }?.meta?.get("typeCode")?.getAs<String>()
                val arrivalMinutes1 = json["predictTime1"]?.getAs<String>()?.toIntOrNull()
                val arrivalMinutes2 = json["predictTime2"]?.getAs<String>()?.toIntOrNull()
                val arrivalStops1 = json["locationNo1"]?.getAs<String>()?.toIntOrNull()
                val arrivalStops2 = json["locationNo2"]?.getAs<String>()?.toIntOrNull()

                val routeRemainingSeatCountAvailable: Boolean
                val routeDensityAvailable: Boolean
                val currentRouteID = routeID
                // Without a routeID, neither seat counts nor density are shown for this route.
                if (currentRouteID != null) {
                    routeRemainingSeatCountAvailable = isGyeonggiRemainingSeatCountAvailable(currentRouteID, typeCode)
                    routeDensityAvailable = isGyeonggiDensityAvailable(typeCode, routeList.firstOrNull { it.routeID == routeID }?.region)
                } else {
                    routeRemainingSeatCountAvailable = false
                    routeDensityAvailable = false
                }

                // An arrival is added only when both its minutes and stop count parse as integers;
                // blank or non-numeric values drop it.
                if (arrivalMinutes1 != null && arrivalStops1 != null) {
                    Route.ArrivalInfo().apply {
                        // Minutes are converted to seconds, e.g. predictTime1 "3" gives 180.
                        estimatedSeconds = arrivalMinutes1 * 60
                        estimatedBusStopCount = arrivalStops1
                        lowBus = json["lowPlate1"]?.getAs<String>() == "1"
                        if (routeDensityAvailable) {
                            json["density1"]?.getAs<String>()?.let { densityCode ->
                                densityString(densityCode)?.let { this.additionalComponents.add("차내혼잡상태: $it") }
                            }
                        }

                        if (routeRemainingSeatCountAvailable) {
                            json["remainSeatCnt1"]?.getAs<String>()?.toIntOrNull()?.let { remain ->
                                if (remain >= 0) {
                                    this.remainingSeatCount = remain
                                }
                            }
                        }

                        // The flag is trimmed so padded values such as " 1" still mark the last
                        // bus.
                        if (json["endBus1"]?.getAs<String>()?.trim() == "1") {
                            this.end = true
                        }
                        this@route.arrivalInfos.add(this)
                    }
                }

                if (arrivalMinutes2 != null && arrivalStops2 != null) {
                    Route.ArrivalInfo().apply {
                        estimatedSeconds = arrivalMinutes2 * 60
                        estimatedBusStopCount = arrivalStops2
                        lowBus = json["lowPlate2"]?.getAs<String>() == "1"
                        if (routeDensityAvailable) {
                            json["density2"]?.getAs<String>()?.let { densityCode ->
                                densityString(densityCode)?.let { this.additionalComponents.add("차내혼잡상태: $it") }
                            }
                        }

                        if (routeRemainingSeatCountAvailable) {
                            json["remainSeatCnt2"]?.getAs<String>()?.toIntOrNull()?.let { remain ->
                                if (remain >= 0) {
                                    this.remainingSeatCount = remain
                                }
                            }
                        }

                        if (json["endBus2"]?.getAs<String>()?.trim() == "1") {
                            this.end = true
                        }
                        this@route.arrivalInfos.add(this)
                    }
                }

                // Arrivals are merged into every station-info route with the same routeID, so
                // duplicates all receive them. A route seen only in the arrival list is appended
                // as its own entry.
                val duplicatedRouteList = routeList.filter { it.routeID == this.routeID }
                if (duplicatedRouteList.isNotEmpty()) {
                    duplicatedRouteList.forEach {
                        it.arrivalInfos.addAll(this.arrivalInfos)
                    }
                } else {
                    routeList.add(this)
                }
            }
        }

        return Result(Routes(routeList))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Arrival times arrive in the same response as the routes, so this reuses loadRoutesOf.
        return this.loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Per-route arrival lookup always returns NotSupportedException.
        return Result(NotSupportedException())
    }

}
