/*
 * Fetches every Ulsan route with one JSON POST, turns each row into a Route with area ULSAN and
 * writes it, then loads and writes that route's bus stops. Errors from the request, the parsing or
 * the stop loading are added to exceptions instead of being thrown. An unreadable response ends
 * the run before any route is written. busStopIDs persists across routes, so a stop shared by
 * several routes is written once.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.UlsanDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.HTTPRequestUtility.Response
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty

class UlsanScraper: AbstractScraper() {
    /**
     * Stop IDs already written by this instance; it is never cleared, so a second scrap call on
     * the same object skips stops written before.
     */
    private val busStopIDs = mutableListOf<String>()


    override fun scrap() {
        // Builds a pair of the raw body and an error; the request body asks for the route grid
        // without paging, sorted by routeNm ascending.
        val (postDataString, httpResponse) =
                (mapOf(
                        "Content-type" to "application/json; charset=UTF-8"
                ) to (
                        """{"postData":{"serviceName":"routeService","methodName":"getGridList","paging":false},"record":{"routeNm":[{"value":""}]},"sorting":[{"column":"routeNm","order":"asc"}]}"""
                )).let { (httpHeader, requestBody) ->
                    HTTPRequestUtility.getInstance().requestSync("https://its.ulsan.kr/mpng/getList.json",
                            "POST",
                            null,
                            requestBody,
                            httpHeader,
                            "utf-8",
                            true
                    )
                }.let {
                    // With no body and no exception, both parts would be null, so a
                    // ResponseStringIsNullException is put in, keeping the else branch below
                    // supplied with an error.
                    it.value to (it.exception.let { exception ->
                        if (exception == null && it.value == null) ResponseStringIsNullException()
                        else exception
                    })
                }

        (
                if (postDataString != null)
                    try {
                        postDataString.toJsonObjectOrNull()?.let {
                            Response(value = it)
                        } ?: JSONException().let {
                            Response<JsonObject>(exception = it)
                        }
                    } catch (e: Exception) {
                        Response<JsonObject>(exception = e)
                    }
                else
                    httpResponse.let { Response<JsonObject>(exception = it ?: UnknownHTTPException()) }
                ).let {
                    // Any error is recorded and scrap returns at once; otherwise value is
                    // non-null, since each Response built above carries either a value or an
                    // exception.
                    it.exception?.also {
                        exceptions.add(it)
                        return
                    }
                    it.value!!
                }
                .let { postDataJson ->
                    postDataJson.get("rows")?.let {
                        // A missing or non-array rows field gives null, so the loop is skipped and
                        // nothing is written or reported.
                        try {
                            it.asJsonArray
                        } catch (e: Exception) {
                            null
                        }
                    }?.forEach { routeDataJson ->
                        routeDataJson.asJsonObject.let { routeData ->
                            val routeID = try {
                                // Each field read is guarded on its own, so one bad field leaves
                                // only that field null instead of dropping the route.
                                routeData.get("brtid")?.asLong
                            } catch (e: Exception) {
                                null
                            }
                            val rawType = try {
                                routeData.get("brttype")?.asString
                            } catch (e: Exception) {
                                null
                            }
                            Route().also {
                                it.area = Area.ULSAN
                                it.routeID = routeID.toString()
                                it.name = try { routeData.get("brtno")?.asString } catch (e: Exception) { null }
                                // A null or unmapped rawType leaves type null or empty, which
                                // triggers the report below when rawType itself is non-empty.
                                it.type = StaticValue.ulsanRouteTypeMap[rawType]
                                it.firstBusStopName = try { routeData.get("stopstname")?.asString } catch (e: Exception) { null }
                                it.lastBusStopName = try { routeData.get("stopedname")?.asString } catch (e: Exception) { null }
                                // The whole source row is kept as meta.
                                it.meta = routeData
                                // a type code that the type map does not know is reported, the route is still written
                                if (String.isNotEmpty(rawType) && String.isEmpty(it.type))
                                    exceptions.add(UnknownRouteTypeException(rawType, it))
                            }.let {
                                // The route is written before its stops are fetched, so a stop
                                // loading failure does not remove the route from the output.
                                resultWriter.write(it)
                                scrapBusStops(it)
                            }
                        }
                    }
                }
    }

    private fun scrapBusStops(route: Route) {
        UlsanDataProvider().loadBusStopsOf(route).let {
            // A failed stop load is recorded and only this route's stops are skipped; the outer
            // loop goes on with the next route.
            it.exception?.also {
                exceptions.add(it)
                return
            }
            it.value!!
        }.forEach { busStop ->
            busStop.busStopID?.let {
                if (it !in busStopIDs) {
                    resultWriter.write(busStop)
                    busStopIDs.add(it)
                }
            }
        }
    }
}
