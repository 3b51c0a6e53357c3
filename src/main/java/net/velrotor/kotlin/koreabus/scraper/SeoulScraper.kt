/*
 * Scrapes Seoul bus routes and their stops from a mobile bus web service and writes each new Route
 * and BusStop to resultWriter. scrap sends every search number from 0 to 9999 as route search
 * text, and calls scrapBusStops for each route it writes. routeIDs and busStopIDs are kept for the
 * life of the instance, so a route or stop is written at most once however many searches return
 * it. requestSync and getValueOrNull turn HTTP text and JSON fields into typed values, handing
 * back failures as an exception or null rather than throwing.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.UnsupportedTypeException
import net.velrotor.kotlin.utility.XMLException
import net.velrotor.kotlin.utility.asXMLDocument
import net.velrotor.kotlin.utility.padStartIfOverZero
import net.velrotor.kotlin.utility.toJsonObjectOrNull

import org.jsoup.Jsoup
import org.w3c.dom.Document

class SeoulScraper : AbstractScraper() {
    /**
     * IDs of routes already written; each check with contains scans the whole list.
     */
    private val routeIDs = mutableListOf<String>()
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        // Each number is sent as strSrch text, so i = 12 queries "12".
        for (i in 0 until 10000) {
            // Pauses 5 seconds before i = 100, 200 and so on; the stop requests made inside the
            // loop are not counted.
            if (i > 0 && i % 100 == 0)
                Thread.sleep(5000)

            val response = requestSync<JsonObject>("http://m.bus.go.kr/mBus/bus/getBusRouteList.bms?strSrch=${i}")
            val exception = response.exception
            if (exception != null) {
                exceptions.add(exception)
                // A failed route-list request ends the whole scrape, not just this search number;
                // anything written so far stays written.
                return
            }
            // The !! holds because requestSync sets an exception whenever it returns no value.
            val result = response.value!!
            val resultList = result.getValueOrNull<JsonArray>("resultList") ?: continue

            for (element in resultList) {
                val one = element.asJsonObject
                val routeID = one.getValueOrNull<String>("busRouteId") ?: continue
                val routeName = one.getValueOrNull<String>("busRouteNm")
                // A missing or non-integer routeType becomes -1, and -1 is then looked up in the
                // type map.
                val routeType = one.getValueOrNull<Int>("routeType") ?: -1
                val routeTypeName = StaticValue.seoulRouteTypeCodeMap[routeType]
                val startBusStopName = one.getValueOrNull<String>("stStationNm")
                val endBusStopName = one.getValueOrNull<String>("edStationNm")
                // Types 7 and 8 are dropped before being added to routeIDs, so such a route is
                // read and dropped again each time a search returns it.
                if (routeType == 7 || routeType == 8) continue
                // The same route can come back under several search numbers; only its first
                // appearance is written and scanned for stops.
                if (routeIDs.contains(routeID)) continue
                routeIDs.add(routeID)

                val route = Route()
                route.area = Area.SEOUL
                route.routeID = routeID
                route.name = routeName
                route.type = routeTypeName
                route.firstBusStopName = startBusStopName
                route.lastBusStopName = endBusStopName
                resultWriter.write(route)

                // Busstop
                scrapBusStops(routeID)
            }
        }
    }

    private fun scrapBusStops(routeID: String) {
        val response = requestSync<JsonObject>("http://m.bus.go.kr/mBus/bus/getRouteAndPos.bms?busRouteId=${routeID}")
        val exception = response.exception
        if (exception != null) {
            exceptions.add(exception)
            // A failure here skips only this route's stops; scrap carries on with the next route.
            return
        }
        val result = response.value!!
        val resultList = result.getValueOrNull<JsonArray>("resultList") ?: return

        for (element in resultList) {
            val one = element.asJsonObject
            val busStopID = one.getValueOrNull<String>("station") ?: continue
            // stationNo is parsed as an Int before padStartIfOverZero(5, '0'), so "01234" becomes
            // 1234 first; non-numeric text gives null.
            val shortBusStopID = one.getValueOrNull<String>("stationNo")?.let { sno ->
                val temp: Int? = sno.toIntOrNull()
                if (temp != null) return@let temp.padStartIfOverZero(5, '0')
                return@let null
            }
            val busStopName = one.getValueOrNull<String>("stationNm")
            // gpsX is stored as longitude and gpsY as latitude; a missing value stays null.
            val longitude = one.getValueOrNull<Double>("gpsX")
            val latitude = one.getValueOrNull<Double>("gpsY")
            // A stop served by several routes is written only for the first route that lists it.
            if (busStopIDs.contains(busStopID)) continue
            busStopIDs.add(busStopID)

            val busStop = BusStop()
            busStop.area = Area.SEOUL
            busStop.busStopID = busStopID
            busStop.shortBusStopID = shortBusStopID
            busStop.name = busStopName
            busStop.longitude = longitude
            busStop.latitude = latitude
            resultWriter.write(busStop)
        }
    }

    // Requests the URL and converts the response text to the requested type
    private inline fun <reified T> requestSync(url: String): HTTPRequestUtility.Response<T> {
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        val value = response.value
        var exception: Exception? = response.exception
        // No text and no transport error is still reported as a failure, so callers never see both
        // fields empty.
        if (exception == null && value == null) exception = ResponseStringIsNullException()
        if (value != null) {
            try {
                // T::class is available because the function is inline with a reified T; an
                // unlisted type returns UnsupportedTypeException without parsing.
                when (T::class) {
                    String::class -> return HTTPRequestUtility.Response(value as T)
                    JsonObject::class -> {
                        val jsonObject = value.toJsonObjectOrNull()
                        if (jsonObject != null) return HTTPRequestUtility.Response(jsonObject as T)
                        exception = JSONException()
                    }
                    JsonArray::class -> {
                        // parseString throws on malformed text, and asJsonArray throws when the
                        // text is not an array; both are caught below.
                        val jsonArray = JsonParser.parseString(value)?.asJsonArray
                        if (jsonArray != null) return HTTPRequestUtility.Response(jsonArray as T)
                        exception = JSONException()
                    }
                    Document::class -> {
                        val document = value.asXMLDocument()
                        if (document != null) return HTTPRequestUtility.Response(document as T)
                        exception = XMLException()
                    }
                    org.jsoup.nodes.Document::class -> {
                        val document = Jsoup.parse(value)
                        if (document != null) return HTTPRequestUtility.Response(document as T)
                        exception = HTMLException()
                    }
                    else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
                }
            } catch (e: Exception) {
                // Parser exceptions are returned inside the Response rather than thrown to the
                // caller.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        // Reached when the transport failed or a parser returned null; that exception is returned,
        // with UnknownHTTPException used only if none was set.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // Reads the value of the key as the requested type, or null if missing or not convertible
    private inline fun <reified T> JsonObject.getValueOrNull(key: String): T? {
        // A missing key gives null; a JSON null value fails the conversion below and also gives
        // null.
        val element = get(key) ?: return null
        return try {
            when (T::class) {
                JsonObject::class -> element.asJsonObject as T
                JsonArray::class -> element.asJsonArray as T
                String::class -> element.asString as T
                // Gson's asInt also parses numeric strings, so "3" reads as 3, while "abc" throws
                // and ends in null.
                Int::class -> element.asInt as T
                Long::class -> element.asLong as T
                Double::class -> element.asDouble as T
                Float::class -> element.asFloat as T
                Boolean::class -> element.asBoolean as T
                else -> null
            }
        } catch (e: Exception) {
            // Any failed conversion, such as an object read as a String, yields null instead of an
            // exception.
            null
        }
    }
}
