/*
 * Scrapes one area's bus routes and then its bus stops from a web service, streaming each item to
 * resultWriter as it is parsed. Each step sends a POST to an endpoint under urlPrefix and parses
 * the JSON object in the reply. A failed request or an unparsable body is added to exceptions
 * rather than thrown. Subclasses supply urlPrefix, area and hasSubRoutes, and hasSubRoutes picks
 * which key of the route reply holds the list.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.InqAbstractDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

abstract class InqAbstractScraper : AbstractScraper() {
    abstract val urlPrefix: String
    abstract val area: Area
    abstract val hasSubRoutes: Boolean

    /**
     * Routes are scraped before stops, and both write to the same resultWriter.
     */
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    open fun scrapRoutes() {
        val url = "${this.urlPrefix}searchBusRoute.do"
        val params = mapOf(
            "busRoute" to ""
        )
        HTTPRequestUtility.getInstance().requestSync(url, "POST", params, null, null, "utf-8", true).also { response ->
            val str: String? = response.value
            var ex: Exception? = response.exception
            // A reply with neither a body nor an error still gets an exception here, so the empty
            // result is recorded in exceptions.
            if (ex == null && str == null) ex = ResponseStringIsNullException()
            str.toJsonObjectResponse(ex).also { res ->
                res.exception?.let { exceptions.add(it) }
                // A missing key or a value that is not an array gives null, so nothing is written
                // for this step.
                val routesList = res.value?.get(if (hasSubRoutes) "busRouteDetailList" else "busRouteList").jsonArrayOrNull
                routesList?.forEach { element ->
                    val routeJSON = element.asJsonObject
                    val route = InqAbstractDataProvider.convertToRoute(routeJSON, area)
                    resultWriter.write(route)
                }
            }
        }
    }

    private fun scrapBusStops() {
        val url = "${this.urlPrefix}searchBusStop.do"
        val params = mapOf(
            "cho" to "N",
            "busStop" to ""
        )
        HTTPRequestUtility.getInstance().requestSync(url, "POST", params, null, null, "utf-8", true).also { response ->
            val str: String? = response.value
            var ex: Exception? = response.exception
            if (ex == null && str == null) ex = ResponseStringIsNullException()
            str.toJsonObjectResponse(ex).also { res ->
                res.exception?.let { exceptions.add(it) }
                area.let { area ->
                    res.value?.get("busStopList").jsonArrayOrNull.let { busStopArray ->
                        busStopArray?.forEach { element ->
                            val el = element.asJsonObject
                            // A stop is built only from these five keys, and any key that is
                            // absent or not a string leaves its field null.
                            val busStop = BusStop()
                            busStop.area = area
                            busStop.name = el.get("stop_name").stringOrNull
                            busStop.busStopID = el.get("stop_id").stringOrNull
                            busStop.shortBusStopID = el.get("service_id").stringOrNull
                            busStop.latitude = el.get("lat").stringOrNull?.toDoubleOrNullAdvanced()
                            busStop.longitude = el.get("lng").stringOrNull?.toDoubleOrNullAdvanced()
                            // A service ID of "0" or one saying "none" counts as missing
                            if (busStop.shortBusStopID != "0") {
                                if (busStop.shortBusStopID?.contains("없음") == true) {
                                    busStop.shortBusStopID = null
                                }
                            } else {
                                busStop.shortBusStopID = null
                            }
                            // After the short ID has been cleared it falls back to busStopID; for
                            // example service_id "0" ends up equal to stop_id.
                            if (String.isEmpty(busStop.shortBusStopID)) busStop.shortBusStopID = busStop.busStopID
                            resultWriter.write(busStop)
                        }
                    }
                }
            }
        }
    }

    // Parses the body as a JsonObject; without one, carries the error met on the way
    private fun String?.toJsonObjectResponse(exception: Exception?): HTTPRequestUtility.Response<JsonObject> {
        var ex: Exception? = exception
        if (this != null) {
            try {
                val json = this.toJsonObjectOrNull()
                if (json != null) return HTTPRequestUtility.Response(json)
                // A body that does not parse to an object reports a JSONException rather than the
                // caller's exception.
                ex = JSONException()
            } catch (e: Exception) {
                // A parse that throws returns at once with that error and drops the incoming
                // exception.
                return HTTPRequestUtility.Response<JsonObject>(null, e)
            }
        }
        // With no body, the caller's exception is passed on, or an UnknownHTTPException if there
        // was none.
        return HTTPRequestUtility.Response<JsonObject>(null, ex ?: UnknownHTTPException())
    }

    private val JsonElement?.jsonArrayOrNull: JsonArray?
        get() = if (this == null) null else try {
            // asJsonArray throws for objects and primitives, so the catch turns those into null.
            this.asJsonArray
        } catch (e: Exception) {
            null
        }

    private val JsonElement?.stringOrNull: String?
        get() = if (this == null) null else try {
            // asString throws for objects, arrays and JsonNull, and each of these becomes null.
            this.asString
        } catch (e: Exception) {
            null
        }
}
