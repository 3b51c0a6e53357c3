/*
 * Scrapes Pohang bus routes and their stops. For each of two route type codes it fetches a JSON
 * route list, turns each entry into a Route and writes it through resultWriter, then loads that
 * route's stops from PohangDataProvider and writes each stop. Errors are added to exceptions
 * instead of being thrown. busStopIDs carries over from route to route, so a stop shared by
 * several routes is written only once.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.BusStops
import net.velrotor.kotlin.koreabus.dataprovider.PohangDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class PohangScraper: AbstractScraper() {
    /**
     * Holds every stop ID written so far. Nothing here clears it, so it also carries across
     * repeated scrap calls.
     */
    private val busStopIDs = mutableListOf<String>()
    private val dataProvider = PohangDataProvider()

    override fun scrap() {
        // Codes are queried in order "3" then "1". A failed fetch skips only that code, because
        // return@forEachIndexed moves on to the next one.
        val types = arrayOf("3", "1")
        types.forEachIndexed { index, _ ->
            val routeInfoURL = "https://www.pohang.go.kr/bis/getBusRouteList.do?searchKeyword=&routeType=${types[index]}"
            val response = HTTPRequestUtility.getInstance().requestSync(routeInfoURL, "GET", null, null, null, "utf-8", true)
            val jsonString = response.value
            var exception: Exception? = response.exception
            // A missing body with no transport error is still treated as a failure.
            if (exception == null && jsonString == null) {
                exception = ResponseStringIsNullException()
            }
            // Yields the parsed object on success. Otherwise it yields JSONException when parsing
            // returns null, the thrown exception when parsing throws, or else the earlier error or
            // UnknownHTTPException.
            val jsonResponse = run {
                if (jsonString != null) {
                    try {
                        jsonString.toJsonObjectOrNull()?.let { return@run HTTPRequestUtility.Response<JsonObject>(it, null) }
                        exception = JSONException()
                    } catch (e: Exception) {
                        return@run HTTPRequestUtility.Response<JsonObject>(null, e)
                    }
                }
                HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
            }
            val jsonError = jsonResponse.exception
            jsonError?.also {
                exceptions.add(it)
                return@forEachIndexed
            }
            // Safe to unwrap here: a null exception means the run block took its success branch.
            val json = jsonResponse.value!!

            // If "busRouteList" is missing or is not an array, this code has no routes, and no
            // error is recorded.
            var routes = try {
                json["busRouteList"]?.asJsonArray
            } catch (exception: Exception) {
                null
            }

            routes?.forEachIndexed { _, element ->
                val routeInfo = element as JsonObject
                Route().apply {
                    area = Area.POHANG
                    // Each field is read on its own, so a missing or mistyped field leaves just
                    // that field null. The numeric routeId is stored as a decimal string, for
                    // example 1234 becomes "1234".
                    routeID = try {
                        routeInfo["routeId"]?.asLong
                    } catch (exception: Exception) {
                        null
                    }?.toString()
                    name = try {
                        routeInfo["routeName"]?.asString
                    } catch (exception: Exception) {
                        null
                    }
                    type = try {
                        routeInfo["routeType"]?.asString
                    } catch (exception: Exception) {
                        null
                    }
                    direction = try {
                        routeInfo["descr"]?.asString
                    } catch (exception: Exception) {
                        null
                    }
                }.let {
                    resultWriter.write(it)
                    // Each route is written before its stops.
                    scrapBusStops(it)
                }
            }
        }
    }

    /**
     * The first call uses retryCount 0 and each retry adds 1, so there are up to four attempts
     * with no delay. Only the last failure is recorded.
     */
    private fun scrapBusStops(route: Route, retryCount: Int = 0) {
        val busStops = dataProvider.loadBusStopsOf(route)
        val exception = busStops.exception
        if (exception != null) {
            if (retryCount == 3) {
                exceptions.add(exception)
            } else {
                scrapBusStops(route, retryCount + 1)
            }
            return;
        }
        val stops: BusStops = busStops.value!!

        stops.list.forEach { busStop ->
            if (busStopIDs.contains(busStop.busStopID)) return@forEach
            val busStopID = busStop.busStopID
            // Stops without an ID are neither tracked nor written.
            if (busStopID != null) {
                busStopIDs.add(busStopID)
                resultWriter.write(busStop)
            }
        }
    }
}
