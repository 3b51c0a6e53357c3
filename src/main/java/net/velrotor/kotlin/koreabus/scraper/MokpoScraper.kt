/*
 * Collects bus routes and their stops for one area by posting form queries to two endpoints, and
 * writes each new Route and BusStop to resultWriter. scrap runs scrapRoutes, which queries routes
 * once for each digit from 0 to 9. For each route ID it has not seen before in that run, it writes
 * the route and then calls scrapBusStops for it. A failed or unparsable response is added to
 * exceptions, and only that query is skipped.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

open class MokpoScraper: AbstractScraper() {
    /**
     * Open, so a subclass can reuse the same scraping with another area code and Area tag; this
     * value is sent as area_code in every route query.
     */
    open val subAreaCode = "324"
    open val area = Area.MOKPO

    override fun scrap() {
        scrapRoutes()
    }

    private fun scrapRoutes() {
        val routeIds: MutableList<String> = mutableListOf()

        // Routes come from ten searches, with bus_name set to each digit from 0 to 9. A route
        // returned by more than one search is written only once, because routeIds is checked
        // first.
        for(i in 0..9) {
            val res = HTTPRequestUtility.instance.requestSync(URL_BUS_ROUTES, "POST",
                mapOf("locale" to "ko", "area_code" to subAreaCode, "bus_name" to i), null, null, "utf-8", true)

            val value = res.value
            var exception = res.exception
            // A response with neither a value nor an exception still counts as a failure, so the
            // query is logged rather than silently dropped.
            if (exception == null && value == null) exception = ResponseStringIsNullException()

            var jsonObj: JsonObject? = null
            if (value != null) {
                try {
                    jsonObj = value.toJsonObjectOrNull()
                    if (jsonObj == null) exception = JSONException()
                } catch (e: Exception) {
                    exception = e
                }
            }
            if (jsonObj == null) {
                exceptions.add(exception ?: UnknownHTTPException())
                continue
            }

            // A reply without a resultList array skips this query without adding anything to
            // exceptions.
            val resultList = jsonObj.getAsJsonArray("resultList") ?: continue

            resultList.forEach { resultElem ->
                val resultObj = resultElem.asJsonObject ?: return@forEach

                // Fields that are missing or can't be read as the wanted type stay null
                val routeID = try { resultObj.get("ROUTE_ID")?.asLong } catch (e: Exception) { null }?.toString()
                val routeName = try { resultObj.get("ROUTE_NAME")?.asString } catch (e: Exception) { null }
                val firstBusStopName = try { resultObj.get("ST_STOP_NAME")?.asString } catch (e: Exception) { null }
                val lastBusStopName = try { resultObj.get("ED_STOP_NAME")?.asString } catch (e: Exception) { null }

                val route = Route()
                route.area = area
                route.routeID = routeID
                route.name = routeName
                route.firstBusStopName = firstBusStopName
                route.lastBusStopName = lastBusStopName

                // The Route is built first but dropped when ROUTE_ID is missing or unreadable as a
                // number, since the ID is the dedupe key.
                routeID ?: return@forEach
                if (routeIds.contains(routeID)) return@forEach

                routeIds.add(routeID)
                resultWriter.write(route)

                // Stops are fetched right after each route is written, so a route's stops follow
                // it in the output.
                scrapBusStops(routeID)
            }
        }
    }

    private fun scrapBusStops(routeId: String) {
        val res = HTTPRequestUtility.instance.requestSync(URL_BUS_STOPS, "POST",
            mapOf("route_id" to routeId), null, null, "utf-8", true)

        val value = res.value
        var exception = res.exception
        if (exception == null && value == null) exception = ResponseStringIsNullException()

        var jsonObj: JsonObject? = null
        if (value != null) {
            try {
                jsonObj = value.toJsonObjectOrNull()
                if (jsonObj == null) exception = JSONException()
            } catch (e: Exception) {
                exception = e
            }
        }
        if (jsonObj == null) {
            exceptions.add(exception ?: UnknownHTTPException())
            return
        }

        val resultList = jsonObj.getAsJsonArray("resultList") ?: return

        resultList.forEach { resultElem ->
            val resultObj = resultElem.asJsonObject

            // Fields that are missing or can't be read as the wanted type stay null
            val serviceId = try { resultObj.get("SERVICE_ID")?.asLong } catch (e: Exception) { null }?.toString()
            val stopId = try { resultObj.get("STOP_ID")?.asLong } catch (e: Exception) { null }?.toString()
            val stopName = try { resultObj.get("STOP_NAME")?.asString } catch (e: Exception) { null }
            val lon = try { resultObj.get("LNG")?.asDouble } catch (e: Exception) { null }
            val lat = try { resultObj.get("LAT")?.asDouble } catch (e: Exception) { null }

            val busStop = BusStop()
            busStop.area = area
            busStop.busStopID = stopId
            busStop.shortBusStopID = serviceId
            busStop.name = stopName
            busStop.longitude = lon
            busStop.latitude = lat

            // A stop without a readable numeric STOP_ID is not written.
            stopId ?: return@forEach
            // A stop served by several routes is written only under the first route that lists it.
            if (busStopIDs.contains(stopId)) return@forEach

            resultWriter.write(busStop)
            busStopIDs.add(stopId)
        }
    }

    /**
     * Unlike routeIds, which is rebuilt on each scrapRoutes call, this list lives as long as the
     * scraper. Stops written once are skipped on later calls to scrap too.
     */
    private var busStopIDs: MutableList<String> = mutableListOf()

    companion object {
        private const val URL_BUS_ROUTES = "https://its.mokpo.go.kr/bis/selectBusList.do"
        private const val URL_BUS_STOPS = "https://its.mokpo.go.kr/bis/showBusRouteList.do"
    }
}
