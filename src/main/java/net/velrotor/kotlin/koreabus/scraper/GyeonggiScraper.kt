package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.GyeonggiDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.textFromFirstNodeByTagName
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.jsoup.Jsoup

/**
 * This class is for scraping all route and bus stop data of Gyeonggi-do.
 */
class GyeonggiScraper : AbstractScraper() {
    /**
     * Route IDs already written. The ten keyword searches overlap, so this keeps each route from
     * being written and crawled more than once.
     */
    private val routeIDs = mutableListOf<String>()
    /**
     * Stop IDs already written, shared across all routes, so a stop served by several routes is
     * written once.
     */
    private val busStopIDs = mutableListOf<String>()

    override fun scrap() {
        for (i in 0..9) {
            // Keep loading pages until one comes back empty.
            var page = 1
            // A failed request also returns false, which ends paging for that keyword early.
            while (loadRoutes(i.toString(), page)) page++
        }
    }

    /**
     * Loads all routes matching a specified keyword.
     * @param keyword A string which will be included in the routes' names.
     * @param page A page of results.
     * @return True if the page contained any routes.
     */
    private fun loadRoutes(keyword: String, page: Int): Boolean {
        val param = mapOf("cmd" to "searchAllJson", "searchKeyword" to keyword, "pageOfRoute" to page, "pageOfBus" to 1,
            "pageOfSubway" to 1, "pageOfPOI" to 1, "routeNameType" to "number")
        val res = HTTPRequestUtility.instance.requestSync("https://gbis.go.kr/gbis2014/schBusAPI.action", "POST", param,
            null, null, "utf-8", true)
        val data = res.toJsonObjectOrAddException()

        val list = data?.getAsJsonObject("result")?.getAsJsonObject("busRoute")?.getAsJsonArray("list")
        list?.forEach {
            val obj = it.asJsonObject

            val routeID = obj.getStringOrNullIfException("routeId") ?: return@forEach
            val name = obj.getStringOrNullIfException("routeNm")
            val region = obj.getStringOrNullIfException("routeRegoin")   // 'g' is missing
            val typeCode = obj.getStringOrNullIfException("routeTp")
            // Skip duplicates before the stop-name and bus-stop requests, so a route seen under an
            // earlier keyword costs no further calls.
            if (routeID.isEmpty() || routeIDs.contains(routeID)) return@forEach

            routeIDs.add(routeID)
            val route = Route()
            route.area = Area.GYEONGGI
            route.routeID = routeID
            route.name = name
            if (typeCode != null) route.type = StaticValue.gyeonggiRouteTypeCodeMap[typeCode]
            route.region = region
            // One extra request per new route. On any failure both names come back as empty
            // strings, not null.
            val (first, last) = loadFirstLastBusStopName(routeID)
            route.firstBusStopName = first
            route.lastBusStopName = last
            route.meta = JsonObject().apply {
                // A null code or region is stored as the text "null", not left out.
                addProperty("typeCode", typeCode.toString())
                addProperty("region", region.toString())
            }
            resultWriter.write(route)

            // A null code never matches a key, so it is recorded as unknown too. The route is
            // still written.
            if (!StaticValue.gyeonggiRouteTypeCodeMap.containsKey(typeCode)) {
                exceptions.add(UnknownRouteTypeException(typeCode, route))
            }

            loadBusStops(routeID)
        }

        // This counts every entry on the page, including skipped duplicates. A page holding only
        // known routes still moves on to the next page.
        return (list?.count() ?: 0) > 0
    }

    private fun loadFirstLastBusStopName(routeId: String): Pair<String, String> {
        val param = mapOf("cmd" to "searchRouteJson", "routeId" to routeId)
        val res = HTTPRequestUtility.instance.requestSync("https://gbis.go.kr/gbis2014/schBusAPI.action", "POST", param,
            null, null, "utf-8", true)
        val data = res.toJsonObjectOrAddException()
        val route = data?.getAsJsonObject("result")
            ?.getAsJsonObject("gg")
            ?.getAsJsonObject("route")
        val firstName = route?.getStringOrNullIfException("stStaNm")
        val lastName = route?.getStringOrNullIfException("lastStaNm")
        return Pair(firstName ?: "", lastName ?: "")
    }

    /**
     * Load all bus stops along a specified route.
     * @param routeID An identification of a route.
     */
    private fun loadBusStops(routeID: String) {
        val route = Route()
        route.area = Area.GYEONGGI
        route.routeID = routeID
        val result = GyeonggiDataProvider().loadBusStopsOf(route)

        // On failure the error is recorded and no stops are written. Locations are fetched only
        // when stops loaded.
        result.exception?.also { exceptions.add(it) } ?: run {
            // Load the entire location of bus stops of the route.
            val locations = getBusStopLocations(routeID)
            result.value!!.forEach { busStop ->
                val busStopID = busStop.busStopID ?: return@forEach
                // A shared stop keeps the coordinates found under the first route that listed it.
                if (busStopIDs.contains(busStopID)) return@forEach
                busStopIDs.add(busStopID)
                // Coordinates come only from the location lookup. A stop it lacks is written with
                // null coordinates.
                busStop.longitude = null
                busStop.latitude = null
                locations[busStopID]?.also {
                    busStop.longitude = it.first
                    busStop.latitude = it.second
                }
                resultWriter.write(busStop)
            }
        }
    }

    /**
     * Load all locations of bus stops of a route of specified ID.
     * @param routeID An identification of a route.
     * @return Longitude and latitude of bus stops in Map. It is empty if the request failed or no route matches the criteria.
     */
    private fun getBusStopLocations(routeID: String): Map<String, Pair<Double, Double>> {
        val url = "https://api.gbis.go.kr/ws/rest/busrouteservice/station?serviceKey=1234567890&routeId=$routeID"
        val res = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "utf-8", true)
        // On failure the map is empty, so the route's stops are written without coordinates.
        val data = res.toDocumentOrAddException() ?: return mapOf()

        val map = mutableMapOf<String, Pair<Double, Double>>()
        data.select("busRouteStationList").forEach {
            val id = it.textFromFirstNodeByTagName("stationId") ?: return@forEach
            // x is taken as longitude and y as latitude. An entry without an ID or with
            // non-numeric coordinates is dropped.
            val longitude = it.textFromFirstNodeByTagName("x")?.toDoubleOrNull() ?: return@forEach
            val latitude = it.textFromFirstNodeByTagName("y")?.toDoubleOrNull() ?: return@forEach
            map[id] = Pair(longitude, latitude)
        }
        return map
    }

    /**
     * Parses the response string as a JSON object. On failure the exception is recorded and null is returned.
     */
    private fun HTTPRequestUtility.Response<String>.toJsonObjectOrAddException(): JsonObject? {
        val string = value
        var error: Exception? = exception
        // A transport error takes precedence. Otherwise a null body becomes its own error.
        if (error == null && string == null) error = ResponseStringIsNullException()
        if (string != null) {
            try {
                string.toJsonObjectOrNull()?.let { return it }
                error = JSONException()
            } catch (e: Exception) {
                error = e
            }
        }
        // Every null return records exactly one exception.
        exceptions.add(error ?: UnknownHTTPException())
        return null
    }

    /**
     * Parses the response string as an HTML/XML document. On failure the exception is recorded and null is returned.
     */
    private fun HTTPRequestUtility.Response<String>.toDocumentOrAddException(): org.jsoup.nodes.Document? {
        val string = value
        var error: Exception? = exception
        if (error == null && string == null) error = ResponseStringIsNullException()
        if (string != null) {
            try {
                return Jsoup.parse(string)
            } catch (e: Exception) {
                error = e
            }
        }
        exceptions.add(error ?: UnknownHTTPException())
        return null
    }

    /**
     * Returns the member of the given key as a string, or null if it is missing or not convertible.
     */
    private fun JsonObject.getStringOrNullIfException(key: String): String? {
        val element = get(key) ?: return null
        return try {
            // Throws for arrays, objects and JSON null, which are mapped to null here.
            element.asString
        } catch (e: Exception) {
            null
        }
    }
}
