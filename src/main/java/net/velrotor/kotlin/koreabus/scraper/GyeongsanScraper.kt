/*
 * Scrapes Gyeongsan bus data from two POST endpoints and turns each JSON entry into a BusStop or
 * Route tagged Area.GYEONGSAN, which is passed to the inherited resultWriter. scrap runs the bus
 * stop pass and then the route pass. Each pass makes one synchronous request and parses the body
 * into a JsonObject. On a request or parse failure, a pass adds one exception to the inherited
 * exceptions list and writes nothing. Fields that are missing or have the wrong JSON type are read
 * as null instead of failing, so entries are still written when partly empty.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

import osm.GeoPoint
import osm.GeoTrans

/**
 * 경산 지역의 정류소 정보와 노선 정보를 스크래핑하는 클래스
 */
class GyeongsanScraper : AbstractScraper() {

    /**
     * The returns inside each pass leave only that pass, so a failed bus stop fetch still lets the
     * route pass run.
     */
    override fun scrap() {
        scrapBusStops()
        scrapRoutes()
    }

    private fun scrapBusStops() {
        // Declared without a value and assigned inside run, which Kotlin allows because run calls
        // its lambda exactly once. The failure branch returns before the assignment, so the second
        // block only runs with a parsed object.
        val responseJson: JsonObject

        run {
            val requestBuilder = HTTPRequestUtility.getInstance()
            val params = mapOf("BUSSTOPID" to "")
            val response = requestBuilder.requestSync(
                "http://its.gbgs.go.kr/bus/getBusstopList",
                "POST",
                params,
                null,
                null,
                "utf-8",
                true
            )
            val rawData = response.value
            var exception = response.exception

            // 응답이 있는데 null 인 경우 추가 처리
            if (exception == null && rawData == null) {
                exception = ResponseStringIsNullException()
            }

            // JSON 오브젝트 파싱 처리
            var json: JsonObject? = null
            if (rawData != null) {
                try {
                    // There are two ways to fail here: a null result from toJsonObjectOrNull
                    // becomes a JSONException, and a thrown exception replaces any earlier one.
                    json = rawData.toJsonObjectOrNull()
                    if (json == null) {
                        exception = JSONException()
                    }
                } catch (e: Exception) {
                    exception = e
                }
            }

            if (json == null) {
                exceptions.add(exception ?: UnknownHTTPException())
                // This is a non-local return from scrapBusStops, because run is inline.
                return
            }
            responseJson = json
        }

        run {
            // "result" must be a JSON array. If it is absent or any other type, the cast fails to
            // null, the loop is skipped and no exception is recorded.
            val busStopListJson = responseJson["result"].run {
                try {
                    this.asJsonArray
                } catch (ignored: Exception) {
                    null
                }
            }

            busStopListJson?.forEach {
                val busStop = BusStop()

                it.asJsonObject.run {
                    busStop.area = Area.GYEONGSAN

                    // Bus stop ID
                    busStop.busStopID = this["BUSSTOPID"].run {
                        try {
                            this.asString
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    // Bus stop short ID
                    busStop.shortBusStopID = this["BUSSTOPID"].run {
                        try {
                            this.asString
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    // Bus stop name
                    busStop.name = this["BUSSTOPNAME"].run {
                        try {
                            this.asString
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    // Bus stop longitude
                    val longitude = this["NGISX"].run {
                        try {
                            this.asDouble
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    val latitude = this["NGISY"].run {
                        try {
                            this.asDouble
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    // NGIS 좌표를 경위도로 변환
                    if (longitude != null && latitude != null) {
                        // Converts from the TM projection to geographic coordinates. The result's
                        // x goes to longitude and its y to latitude.
                        GeoTrans.convert(
                            GeoTrans.TM,
                            GeoTrans.GEO,
                            GeoPoint(longitude, latitude)
                        ).run {
                            busStop.longitude = this.x
                            busStop.latitude = this.y
                        }
                    }
                }

                // Every array element produces one written stop, even when its ID, name or
                // coordinates are null.
                resultWriter.write(busStop)
            }
        }
    }

    private fun scrapRoutes() {
        val responseJson: JsonObject

        run {
            val requestBuilder = HTTPRequestUtility.getInstance()
            val params = mapOf("type" to "busnumBtn", "value1" to "", "value2" to "")
            val response = requestBuilder.requestSync(
                "http://its.gbgs.go.kr/bus/getBusLineList",
                "POST",
                params,
                null,
                null,
                "utf-8",
                true
            )
            val rawData = response.value
            var exception = response.exception

            // 응답이 있는데 null 인 경우 추가 처리
            if (exception == null && rawData == null) {
                exception = ResponseStringIsNullException()
            }

            // JSON 오브젝트 파싱 처리
            var json: JsonObject? = null
            if (rawData != null) {
                try {
                    json = rawData.toJsonObjectOrNull()
                    if (json == null) {
                        exception = JSONException()
                    }
                } catch (e: Exception) {
                    exception = e
                }
            }

            if (json == null) {
                exceptions.add(exception ?: UnknownHTTPException())
                return
            }
            responseJson = json
        }

        run {
            // Unlike the stop list, this response nests the array: "result" must be an object
            // holding a "busLineList" array. A failure at either level yields null and skips the
            // loop.
            val busLineListJson = responseJson["result"].run {
                try {
                    this.asJsonObject
                } catch (ignored: Exception) {
                    null
                }
            }?.let { result ->
                result["busLineList"].run {
                    try {
                        this.asJsonArray
                    } catch (ignored: Exception) {
                        null
                    }
                }
            }

            busLineListJson?.forEach { json ->
                val obj = json.asJsonObject

                val busLineKindCd = obj["BUSLINEKINDCD"].run {
                    try {
                        this.asString
                    } catch (ignored: Exception) {
                        null
                    }
                }

                val busLineNo = obj["BUSLINENO"].run {
                    try {
                        this.asString
                    } catch (ignored: Exception) {
                        null
                    }
                }

                val busLineID = obj["BUSLINEID"].run {
                    try {
                        this.asString
                    } catch (ignored: Exception) {
                        null
                    }
                }

                // The direction is never null. A missing field, a value that is not a string, or
                // the literal text "null" all become "". For example, "null" becomes "" and "상행"
                // is kept as it is.
                val busLineSide = obj["BUSLINESIDE"].run {
                    try {
                        this.asString.let {
                            if (it == null || it == "null") ""
                            else it
                        }
                    } catch (ignored: Exception) {
                        ""
                    }
                }

                val route = Route()

                route.area = Area.GYEONGSAN
                route.routeID = busLineID
                route.name = busLineNo
                route.direction = busLineSide

                // A null kind code is looked up as "". An unmatched code leaves the type null.
                route.type = StaticValue.gyeongsanRouteTyepCodeMap[busLineKindCd ?: ""]

                // An unknown type is reported only when a non-empty kind code was sent. For
                // example, a code of "9" that is not in the map records an exception naming the
                // code, number and direction, while a null or empty code records nothing.
                if (route.type == null) {
                    busLineKindCd?.let {
                        if (it.isNotEmpty()) {
                            exceptions.add(
                                Exception(
                                    "경산 지역 알수없는 노선 유형" +
                                            ": busLineKindCd = $busLineKindCd" +
                                            ", busLineNo = $busLineNo" +
                                            ", busLineSide = $busLineSide"
                                )
                            )
                        }
                    }
                }

                // The route is written even when its type could not be resolved.
                resultWriter.write(route)
            }
        }
    }
}
