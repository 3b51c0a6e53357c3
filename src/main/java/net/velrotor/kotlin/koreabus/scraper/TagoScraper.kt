/*
 * Scrapes one area's bus routes and bus stops from the tsbis.kr service and passes each new record
 * to the inherited resultWriter. scrap handles routes first and then stops. Each part sends
 * synchronous POST requests and turns each reply into either a JSON object or an error. Any error
 * is added to the inherited exceptions list and ends that step. The two id lists are never
 * cleared, so calling scrap again on the same instance writes no id already written.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class TagoScraper(
    val area: Area
) : AbstractScraper() {
    /**
     * Ids of stops already written, checked before each write so that a stop listed twice is
     * emitted only once.
     */
    val busStopIds = mutableListOf<String>()
    /**
     * Ids of routes already written. Searches for different digits can return the same route, so
     * this list keeps it from being written twice.
     */
    val routeIds = mutableListOf<String>()

    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        // Query the route list with each digit as a search keyword
        for (nameHead: Int in 0..9) {
            // Paging restarts for each digit, and lastPage starts at 1 so at least one page is
            // always requested.
            var page = 1
            var lastPage = 1

            // Example: if page 1 reports lastPageNo 3, pages 2 and 3 follow, and ++page reaching 4
            // ends the loop; a missing lastPageNo sets lastPage to 1, so the loop ends after the
            // current page.
            do {
                val payload = mapOf(
                    "pageIndex" to page,
                    "main_searchKeyword" to nameHead,
                    "admin_id" to area.tagoAdminID
                )
                val response = HTTPRequestUtility.getInstance().requestSync(
                    "https://www.tsbis.kr/route/getRouteList.do",
                    "POST",
                    payload,
                    null,
                    null,
                    "utf-8",
                    true,
                ).let { resp ->
                    val json = resp.value
                    // A transport exception takes priority; otherwise a null body becomes
                    // ResponseStringIsNullException.
                    val err = resp.exception ?: if (json == null) ResponseStringIsNullException() else null
                    // A body that parses to an object gives a value, a null parse result gives
                    // JSONException, and a thrown exception is wrapped as the error.
                    if (json != null) try {
                        val j = json.toJsonObjectOrNull()
                        if (j != null) HTTPRequestUtility.Response<JsonObject>(j, null)
                        else HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                    } catch (e: Exception) {
                        HTTPRequestUtility.Response<JsonObject>(null, e)
                    } else HTTPRequestUtility.Response<JsonObject>(null, err ?: UnknownHTTPException())
                }

                val error = response.exception
                if (error != null) {
                    exceptions.add(error)
                    // break leaves only this digit's page loop, so the next digit is still
                    // searched.
                    break
                }
                response.value?.apply {
                    // Keep the previous page count when the pagination info is missing
                    this.getAsJsonObject("paginationInfo")?.let { paginationInfo ->
                        lastPage = paginationInfo.get("lastPageNo")?.asInt ?: 1
                    }

                    this.getAsJsonArray("list")?.forEach { jsonElement: JsonElement ->
                        val obj = jsonElement.asJsonObject

                        // A missing or unreadable route_id becomes null and is rejected by the
                        // check below.
                        val id = try {
                            obj.get("route_id")?.asString
                        } catch (e: Exception) {
                            null
                        }

                        // The id is recorded before the other fields are read; name, type and
                        // direction each fall back to null on their own.
                        if (!id.isNullOrEmpty() && !routeIds.contains(id)) {
                            routeIds.add(id)

                            val r = Route()
                            r.area = area
                            r.routeID = id
                            r.name = try {
                                obj.get("route_nm")?.asString
                            } catch (e: Exception) {
                                null
                            }
                            r.type = try {
                                obj.get("route_ty_nm")?.asString
                            } catch (e: Exception) {
                                null
                            }
                            r.direction = try {
                                obj.get("route_ex")?.asString
                            } catch (e: Exception) {
                                null
                            }

                            // Each route is written as soon as it is built, not after all pages
                            // are read.
                            resultWriter.write(r)
                        }
                    }
                }
            } while ((++page) <= lastPage)
        }
    }

    /**
     * Every stop for the area comes from a single request with no paging.
     */
    private fun scrapBusStops() {
        val payload = mapOf(
            "admin_id" to area.tagoAdminID
        )
        val response = HTTPRequestUtility.getInstance().requestSync(
            "https://www.tsbis.kr/station/getWfsStation.do",
            "POST",
            payload,
            null,
            null,
            "utf-8",
            true,
        ).let { resp ->
            val json = resp.value
            val err = resp.exception ?: if (json == null) ResponseStringIsNullException() else null
            if (json != null) {
                try {
                    val j = json.toJsonObjectOrNull()
                    if (j != null) HTTPRequestUtility.Response<JsonObject>(j, null)
                    else HTTPRequestUtility.Response<JsonObject>(null, JSONException())
                } catch (e: Exception) {
                    HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            } else HTTPRequestUtility.Response<JsonObject>(null, err ?: UnknownHTTPException())
        }

        val error = response.exception
        if (error != null) {
            exceptions.add(error)
            // On error, no stops are parsed or written.
            return
        }
        // A null exception here means the conversion above produced a value.
        response.value!!.apply {
            this.getAsJsonArray("features")?.forEach { jsonElement: JsonElement ->
                val props = jsonElement.asJsonObject.getAsJsonObject("properties")!!

                val b = BusStop()
                b.area = area
                b.busStopID = try {
                    props.get("station_id")?.asString
                } catch (e: Exception) {
                    null
                }
                b.shortBusStopID = try {
                    props.get("mobile_no")?.asString
                } catch (e: Exception) {
                    null
                }
                b.name = try {
                    props.get("station_knm")?.asString
                } catch (e: Exception) {
                    null
                }
                // Latitude comes from coords_y and longitude from coords_x; an unreadable value
                // becomes null.
                b.latitude = try {
                    props.get("coords_y")?.asDouble
                } catch (e: Exception) {
                    null
                }
                b.longitude = try {
                    props.get("coords_x")?.asDouble
                } catch (e: Exception) {
                    null
                }

                val id = b.busStopID
                // The BusStop is built first, but one with a null or empty station_id is dropped
                // without being written.
                if (!id.isNullOrEmpty() && !busStopIds.contains(id)) {
                    busStopIds.add(id)
                    resultWriter.write(b)
                }
            }
        }
    }
}
