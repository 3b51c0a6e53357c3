/*
 * Scrapes Gwangju bus routes from a city web endpoint, turns each JSON entry into a Route written
 * to the result writer, then loads and writes that route's bus stops. A failure fetching or
 * parsing the route list is added to the inherited exceptions list and ends the scrape, while an
 * unreadable field only leaves that field null. Bus stops are deduplicated by ID across all routes
 * through busStopIDs, so that set grows for the whole run of one instance.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.dataprovider.GwangjuDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GwangjuScraper : AbstractScraper() {

    /**
     * Stop IDs already written, kept across routes so that a stop served by several routes is
     * written only once.
     */
    private val busStopIDs: ArrayList<String> = arrayListOf()

    override fun scrap() {
        val stringResponse = HTTPRequestUtility.getInstance()
                .requestSync("http://bus.gwangju.go.kr/busmap/lineSearchListTemp2", "GET", null, null, null, "utf-8", true)
        val responseString = stringResponse.value
        var exception = stringResponse.exception
        // A missing body with no transport error still counts as a failure.
        if (exception == null && responseString == null) {
            exception = ResponseStringIsNullException()
        }

        // Convert the raw response text into a JSON object response
        val response: HTTPRequestUtility.Response<JsonObject> = run {
            if (responseString != null) {
                try {
                    val jsonObject = responseString.toJsonObjectOrNull()
                    if (jsonObject != null) {
                        return@run HTTPRequestUtility.Response<JsonObject>(value = jsonObject)
                    }
                    // An unparseable body falls through to the fallback below, carrying this
                    // JSONException.
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            // UnknownHTTPException is used only when no more specific exception was recorded.
            HTTPRequestUtility.Response<JsonObject>(exception = exception ?: UnknownHTTPException())
        }

        response.exception?.let {
            super.exceptions.add(it)
            return
        }

        // The value is non-null here because each Response built without an exception carries a
        // value. A missing or non-array "list" gives null, so nothing is written and no error is
        // recorded.
        val routes: JsonArray? = response.value!!["list"]?.let {
            try {
                it.asJsonArray
            } catch (e: Exception) {
                null
            }
        }

        routes?.forEach { item ->
            item.asJsonObject.let { itemObject ->
                Route().let { route ->
                    route.area = Area.GWANGJU
                    // LINE_ID is read as a number and stored as text, e.g. 12 becomes "12"; a
                    // non-numeric value gives null.
                    route.routeID = itemObject["LINE_ID"]?.let {
                        try { it.asLong } catch (e: Exception) { null }
                    }?.toString()
                    route.name = itemObject["LINE_NAME"]?.let {
                        try { it.asString } catch (e: Exception) { null }
                    }

                    route.firstBusStopName = itemObject["DIR_DOWN_NAME"]?.let {
                        try { it.asString } catch (e: Exception) { null }
                    }
                    route.lastBusStopName = itemObject["DIR_UP_NAME"]?.let {
                        try { it.asString } catch (e: Exception) { null }
                    }
                    itemObject["LINE_KIND"]?.let {
                        try { it.asInt } catch (e: Exception) { null }
                    }?.toString()?.let { type ->
                        route.type = StaticValue.gwangjuRouteTypeMap[type]
                        // An unmapped LINE_KIND code records an error but leaves type null, and
                        // the route is still written.
                        route.type ?: super.exceptions.add(UnknownRouteTypeException(type, route))
                    }

                    super.resultWriter.write(route)

                    this.scrapBusStops(route)
                }
            }
        }
    }

    private fun scrapBusStops(route: Route) {
        val result = GwangjuDataProvider().loadBusStopsOf(route)
        // A failed stop lookup skips only this route's stops; the remaining routes continue.
        result.exception?.let {
            super.exceptions.add(it)
            return
        }

        result.value!!.forEach { busStop ->
            val busStopID = busStop.busStopID

            // Stops without an ID are never written.
            if (busStopID != null && !busStopIDs.contains(busStopID)) {
                busStopIDs.add(busStopID)
                super.resultWriter.write(busStop)
            }
        }
    }

}
