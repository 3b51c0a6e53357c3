/*
 * Fetches the whole route list with an empty search keyword, parses the body as a JSON object and
 * turns each entry of its "rows" array into a Route that is written out. Right after each route is
 * written, its bus stops are loaded through CheongjuDataProvider and written too. Stop IDs are
 * kept in busStopIDs so that a stop served by several routes is written only once. Errors returned
 * at either stage go into exceptions, and a failed stop load skips only that route's stops.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.BusStops
import net.velrotor.kotlin.koreabus.dataprovider.CheongjuDataProvider
import net.velrotor.kotlin.koreabus.dataprovider.Result
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class CheongjuScraper : AbstractScraper() {
    /**
     * Shared by every route and never cleared, so a second scrap call on the same instance also
     * skips stops it has already written.
     */
    private val busStopIDs: MutableList<String> = mutableListOf()

    override fun scrap() {
        val rawResponse = HTTPRequestUtility.getInstance()
                .requestSync(
                    "https://m.dcbis.go.kr/search/getRouteList.do",
                    "POST",
                    mapOf("searchKeyword" to ""),
                    null,
                    null,
                    "utf-8",
                    true
                )

        val rawValue = rawResponse.value
        var rawException: Exception? = rawResponse.exception
        // A response with neither a value nor an exception still counts as a failure.
        if (rawException == null && rawValue == null) {
            rawException = ResponseStringIsNullException()
        }

        // Parse the response body as a JSON object, keeping the first error that occurred
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (rawValue != null) {
                try {
                    val jsonObject = rawValue.toJsonObjectOrNull()
                    if (jsonObject != null) {
                        return@run HTTPRequestUtility.Response(jsonObject)
                    }
                    // A body that is not a JSON object replaces any transport exception with
                    // JSONException.
                    rawException = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response(exception = e)
                }
            }
            HTTPRequestUtility.Response(exception = rawException ?: UnknownHTTPException())
        }

        val responseException = jsonResponse.exception
        if (responseException != null) {
            exceptions.add(responseException)
            return
        }

        val response = jsonResponse.value!!

        // A missing or non-array "rows" skips the loop without recording any exception.
        response.get("rows")?.runCatching { asJsonArray }?.getOrNull()?.map { it.asJsonObject }?.forEach { rawRouteJsonObject ->
            val route = Route().apply {
                this.area = Area.CHEONGJU
                // A numeric routeId such as 123 becomes "123", and a value that cannot be read as
                // a long leaves routeID null.
                this.routeID = rawRouteJsonObject.get("routeId")?.runCatching { asLong }?.getOrNull()?.toString()
                this.name = rawRouteJsonObject.get("routeNo")?.runCatching { asString }?.getOrNull()
                this.firstBusStopName = rawRouteJsonObject.get("startRoute")?.runCatching { asString }?.getOrNull()
                this.lastBusStopName = rawRouteJsonObject.get("endRoute")?.runCatching { asString }?.getOrNull()
                this.type = rawRouteJsonObject.get("routeDc")?.runCatching { asString }?.getOrNull()
                this.meta = rawRouteJsonObject
            }

            resultWriter.write(route)
            // Each route is followed in the output by those of its stops not yet written.
            scrapBusStopsOf(route)
        }
    }

    private fun scrapBusStopsOf(route: Route) {
        val result: Result<BusStops> = CheongjuDataProvider().loadBusStopsOf(route)

        val exception = result.exception
        if (exception != null) {
            exceptions.add(exception)
            return
        }

        val busStops = result.value!!
        busStops.forEach { busStop ->
            val stopID = busStop.busStopID

            // Stops without an ID are neither written nor recorded.
            stopID ?: return@forEach

            if (busStopIDs.contains(stopID)) {
                return@forEach
            }

            busStopIDs += stopID
            resultWriter.write(busStop)
        }
    }
}
