/*
 * Scrapes Incheon bus routes and their stops from two JSON POST endpoints and writes each one as a
 * Route or BusStop through the inherited resultWriter. scrap queries the route search endpoint
 * once for each search word 0 through 9. For each route it has not seen before, it calls
 * scrapBusStops to fetch that route's stop list. Two ID lists on the instance drop duplicates
 * across searches and routes, so a stop served by many routes is written once. Failures are not
 * thrown; they are added to the inherited exceptions list and scraping goes on.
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

class IncheonScraper: AbstractScraper() {

    /**
     * Raw route IDs already written during this instance's lifetime. The list is never cleared
     * here, so calling scrap again on the same instance skips these routes.
     */
    private val routeIDs: MutableList<String> = ArrayList()
    /**
     * Raw stop IDs already written, shared across every route's stop list.
     */
    private val busStopIDs: MutableList<String> = ArrayList()

    override fun scrap() {
        for(i in 0 until 10) {
            run {
                // Each search word is a single digit, and the result lists of different digits can
                // overlap, which is why routeIDs filters duplicates.
                val parameters = mapOf("searchWord" to i)
                val stringResponse = HTTPRequestUtility.getInstance().requestSync(
                    "http://bus.incheon.go.kr/inq/selectRouteSearchList.do", "POST", parameters, null, null, "utf-8", true
                )
                val body = stringResponse.value
                var failure = stringResponse.exception
                // A response with neither a body nor an exception is still turned into a specific
                // failure, so the error list never gets a silent gap.
                if (failure == null && body == null) failure = ResponseStringIsNullException()
                // parse the response body as a JSON object
                val response: HTTPRequestUtility.Response<JsonObject> = if (body != null) {
                    try {
                        val jsonObject = body.toJsonObjectOrNull()
                        if (jsonObject != null) HTTPRequestUtility.Response<JsonObject>(jsonObject)
                        else HTTPRequestUtility.Response<JsonObject>(exception = JSONException())
                    } catch (e: Exception) {
                        HTTPRequestUtility.Response<JsonObject>(exception = e)
                    }
                } else {
                    HTTPRequestUtility.Response<JsonObject>(exception = failure ?: UnknownHTTPException())
                }
                // When a failure is recorded, value is null, so the chain below does nothing and
                // the loop moves on to the next digit.
                response.exception?.let { exceptions.add(it) }
                // A missing routeList, or one that is not an array, yields no routes and records
                // no error.
                response.value?.get("routeList")
                    ?.runCatching { asJsonArray }?.getOrNull()
                    ?.forEach { element ->
                        val routeDetail = element.asJsonObject
                        // Routes without a readable routeid or routeno are skipped without being
                        // recorded. The other three fields may stay null.
                        val routeID =
                            routeDetail.get("routeid")?.runCatching { asString }?.getOrNull() ?: return@forEach
                        val routeName =
                            routeDetail.get("routeno")?.runCatching { asString }?.getOrNull() ?: return@forEach
                        val routeTypeCode =
                            routeDetail.get("routetpcd")?.runCatching { asString }?.getOrNull()
                        val firstBusStopName =
                            routeDetail.get("originbstopkr")?.runCatching { asString }?.getOrNull()
                        val lastBusStopName =
                            routeDetail.get("destbstopkr")?.runCatching { asString }?.getOrNull()
                        // The duplicate check runs before anything is written. It uses the
                        // untrimmed ID, while the Route and the stop request use the trimmed one.
                        if (routeID in routeIDs) {
                            return@forEach
                        } else {
                            routeIDs.add(routeID)
                        }
                        // A null or unmapped type code gives a null type. The route is still
                        // written, and an UnknownRouteTypeException is added afterwards.
                        val routeType = StaticValue.incheonRouteTypeCodeMap[routeTypeCode]
                        val route = Route().apply {
                            area = Area.INCHEON
                            this.routeID = routeID.trim()
                            name = routeName.trim()
                            type = routeType
                            this.firstBusStopName = firstBusStopName
                            this.lastBusStopName = lastBusStopName
                            meta = routeDetail
                        }
                        resultWriter.write(route)
                        if (routeType == null)
                            exceptions.add(UnknownRouteTypeException(routeTypeCode, route))
                        // Errors from one route's stop list are wrapped with that route's
                        // description, so they do not stop the remaining routes.
                        try {
                            scrapBusStops(routeID.trim())
                        } catch (e: Exception) {
                            exceptions.add(Exception("failed to load bus stop list of $route", e))
                        }
                    }
            }
        }
    }

    private fun scrapBusStops(routeID: String) {
        val parameters = mapOf("routeid" to routeID)
        val stringResponse = HTTPRequestUtility.getInstance().requestSync(
            "http://bus.incheon.go.kr/inq/selectRouteDetailInfo.do", "POST", parameters, null, null, "utf-8", true
        )
        val body = stringResponse.value
        var failure = stringResponse.exception
        if (failure == null && body == null) failure = ResponseStringIsNullException()
        // parse the response body as a JSON object
        val response: HTTPRequestUtility.Response<JsonObject> = if (body != null) {
            try {
                val jsonObject = body.toJsonObjectOrNull()
                if (jsonObject != null) HTTPRequestUtility.Response<JsonObject>(jsonObject)
                else HTTPRequestUtility.Response<JsonObject>(exception = JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<JsonObject>(exception = e)
            }
        } else {
            HTTPRequestUtility.Response<JsonObject>(exception = failure ?: UnknownHTTPException())
        }
        // Unlike scrap, this returns right after recording the failure, so no stops are read for
        // this route.
        response.exception?.let { exceptions.add(it); return }
        // This is non-null here, because the only Response built without an exception wraps a
        // non-null jsonObject.
        response.value!!
            .get("viaStopList")?.runCatching { asJsonArray }?.getOrNull()
            ?.forEach { element ->
                val busStopDetail = element.asJsonObject
                // Coordinates and name become null when they are absent or unreadable. Only
                // bstopid is required for a stop to be written.
                val longitude = busStopDetail.get("lng")?.runCatching { asDouble }?.getOrNull()
                val latitude = busStopDetail.get("lat")?.runCatching { asDouble }?.getOrNull()
                val busStopName = busStopDetail.get("nodenm")?.runCatching { asString }?.getOrNull()
                val busStopID = busStopDetail.get("bstopid")?.runCatching { asString }?.getOrNull() ?: return@forEach
                val shortBusStopID = busStopDetail.get("short_bstopid")?.runCatching { asString }?.getOrNull()
                // The first route to list a stop decides its written fields. Later routes listing
                // the same raw ID are ignored.
                if (busStopID in busStopIDs) {
                    return@forEach
                } else {
                    busStopIDs.add(busStopID)
                }
                val busStop = BusStop().apply {
                    area = Area.INCHEON
                    this.busStopID = busStopID
                    this.shortBusStopID = shortBusStopID
                    name = busStopName
                    this.longitude = longitude
                    this.latitude = latitude
                }
                resultWriter.write(busStop)
            }
    }

}
