/*
 * Scrapes the Chilgok city bus website for four kinds of data: the routes serving a stop with
 * their arrival estimates, the stops along a route, where buses currently are on a route, and a
 * route's first and last bus times. Each loader makes a synchronous request through
 * HTTPRequestUtility and turns a transport error or a null body into an exception. It then parses
 * the body with Jsoup or Gson and returns a Result that holds either that exception or the parsed
 * models. The bus position loader needs the route's stops cached beforehand in
 * DataProvider.context, because the feed reports only stop order numbers.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toMillisecondsOrNull
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Implements DataProvider for Area.CHILGOK only, with no state of its own; every method builds its
 * own request and parses the reply independently.
 */
class ChilgokDataProvider : DataProvider {

    // region 버스 노선(Routes) 불러오기

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Both IDs of the stop are used: busStopID goes in station_id and shortBusStopID in
        // searchKeyword, so both must be set on the BusStop passed in.
        val url = "https://bus.chilgok.go.kr/moMap/mBusStopResult.do?" +
                "station_id=${busStop.busStopID}&route_id=&searchType=N&searchKeyword=${busStop.shortBusStopID}&serivce_id=&searchType=N"

        val response: HTTPRequestUtility.Response<String> = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val value: String? = response.value

        // A transport exception takes precedence, and a null body without one becomes
        // ResponseStringIsNullException, so parsing below runs only on a non-null string.
        val exception: Exception? = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        // Any exception from Jsoup while parsing is caught and carried in the Response instead of
        // propagating out of the loader.
        val htmlResponse: HTTPRequestUtility.Response<Document> =
            try {
                if (value != null) {
                    HTTPRequestUtility.Response(value = Jsoup.parse(value), exception = null)
                } else {
                    HTTPRequestUtility.Response(value = null, exception = exception ?: UnknownHTTPException())
                }
            } catch (e: Exception) {
                HTTPRequestUtility.Response(value = null, exception = e)
            }

        // This return exits loadRoutesOf itself, so any request or parse error yields a failed
        // Result and nothing below runs.
        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val routes: List<Route> = html?.let { document ->
            val result = mutableListOf<Route>()
            // Each li inside the result box is treated as one route; a page with no such items
            // gives an empty Routes.
            document.select("div.result_box ul li").forEach { routeElement ->
                val routeName: String = routeElement
                    .selectFirst("p.con_txt strong")
                    .text()

                // Only the part of the id attribute before the first underscore is kept, e.g.
                // "1234_a" gives routeID "1234".
                val routeID: String = routeElement
                    .selectFirst(".con_view01")
                    .attr("id")
                    .split("_")
                    .first()

                val areaText: String = routeElement
                    .selectFirst("p.con_txt span")
                    .text()

                // The area text has its outer character on each side removed and is then split on
                // the arrow, e.g. "(Alpha → Beta)" gives ["Alpha", "Beta"], which become the first
                // and last stop names below.
                val busStopNames: List<String> = areaText
                    .trim()
                    .drop(1)
                    .dropLast(1)
                    .split("→")
                    .map { name -> name.trim() }

                // The .con_view02 text is later parsed as a remaining stop count and the
                // .con_view03 text as minutes; a missing element yields an empty string rather
                // than null.
                val arrivalInfoMinutesString: String = routeElement
                    .selectFirst(".con_view02 strong")
                    ?.text()
                    ?: ""

                val arrivalInfoMinutes: String = routeElement
                    .selectFirst(".con_view03 strong")
                    ?.text()
                    ?: ""

                val route = Route().also {
                    it.area = Area.CHILGOK
                    it.routeID = routeID
                    it.name = routeName
                    it.firstBusStopName = busStopNames[0]
                    it.lastBusStopName = busStopNames[1]
                }

                // An ArrivalInfo is added only when at least one of the two texts is present; text
                // that is not an integer leaves the matching field unset.
                if (arrivalInfoMinutesString.isNotEmpty() || arrivalInfoMinutes.isNotEmpty()) {
                    route.arrivalInfos.add(
                        Route.ArrivalInfo().also {
                            it.estimatedBusStopCount = arrivalInfoMinutesString.toIntOrNull()
                            // Minutes are stored as seconds, e.g. "5" gives estimatedSeconds 300.
                            arrivalInfoMinutes.toIntOrNull()?.let { minutes -> it.estimatedSeconds = minutes * 60 }
                        }
                    )
                }

                result.add(route)
            }
            result
        } ?: listOf()

        return Result(Routes(routes.toMutableList()))
    }

    /**
     * Arrival estimates for a stop come from the same route search page, which is why
     * isRoutesContainsArrivalInfos reports true.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return this.loadRoutesOf(busStop)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        // Arrivals of one route at one stop are not offered here; this always returns a failed
        // Result.
        return Result(NotSupportedException())
    }

    // endregion

    // region 버스 정류장(BusStop) 불러오기

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val url = "https://bus.chilgok.go.kr/moMap/mBusRouteResult.do?" +
                "station_id=&route_id=${route.routeID}&searchType=1&searchKeyword=&searchType=N"

        val response: HTTPRequestUtility.Response<String> = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val value: String? = response.value

        val exception: Exception? = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        val htmlResponse: HTTPRequestUtility.Response<Document> =
            try {
                if (value != null) {
                    HTTPRequestUtility.Response(value = Jsoup.parse(value), exception = null)
                } else {
                    HTTPRequestUtility.Response(value = null, exception = exception ?: UnknownHTTPException())
                }
            } catch (e: Exception) {
                HTTPRequestUtility.Response(value = null, exception = e)
            }

        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val busStops: List<BusStop> = html?.let { document ->
            val result = mutableListOf<BusStop>()
            // Stops are collected in page order, and that order is what loadArrivalInfosOf(route)
            // indexes into through the cache.
            document.select("div.route_stops ul li.r_stop").forEach { busStopElement ->
                val busStopID = busStopElement.attr("id")
                // The stop number text has one character removed at each end, e.g. "(12345)" gives
                // "12345".
                val shortBusStopID = busStopElement.selectFirst(".stop_no").text().trim().drop(1).dropLast(1)
                val name = busStopElement.selectFirst(".stop_nm").text().trim()
                result.add(BusStop().also {
                    it.area = Area.CHILGOK
                    it.busStopID = busStopID
                    it.shortBusStopID = shortBusStopID
                    it.name = name
                })
            }
            result
        } ?: listOf()

        return Result(BusStops(busStops.toMutableList()))
    }

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    /**
     * Stop lists from loadBusStopsOf carry no arrivals; callers must call
     * loadArrivalInfosOf(route) to get bus positions.
     */
    override fun isBusStopsContainsArrivalInfos(): Boolean {
        return false
    }

    override fun isRoutesContainsArrivalInfos(): Boolean {
        return true
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // With no cached stops for the route the list is empty, so no bus can be placed and the
        // result is an empty BusStops.
        val cachedBusStops = DataProvider.context.loadCachedBusStopsOf(route) ?: listOf()
        val updatedBusStops: MutableList<BusStop> = mutableListOf()

        // The route ID is sent as a POST form field, and the reply is expected to be a JSON array
        // with one object per bus.
        val postData = mapOf("route_id" to route.routeID)
        val response: HTTPRequestUtility.Response<String> = HTTPRequestUtility.getInstance().requestSync(
            "https://bus.chilgok.go.kr/map/RoutePosition.do",
            "POST",
            postData,
            null,
            null,
            "utf-8",
            true
        )
        val value: String? = response.value

        val exception: Exception? = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        val responseResponse: HTTPRequestUtility.Response<JsonArray> =
            try {
                if (value != null) {
                    // asJsonArray throws when the body is not an array; that exception is caught
                    // below and returned as a failed Result.
                    HTTPRequestUtility.Response(value = JsonParser.parseString(value).asJsonArray, exception = null)
                } else {
                    HTTPRequestUtility.Response(value = null, exception = exception ?: UnknownHTTPException())
                }
            } catch (e: Exception) {
                HTTPRequestUtility.Response(value = null, exception = e)
            }

        responseResponse.exception?.let { return Result(it) }
        val busStopArray = responseResponse.value

        busStopArray?.forEach { jsonElement ->
            val jsonObject = jsonElement.asJsonObject

            // Each field is read defensively: a missing key or a value that cannot be converted
            // gives null instead of aborting the loop, and low-floor is true only for the string
            // "1".
            val isLowBus = jsonObject["BUS_LOW"]?.let {
                try {
                    it.asString == "1"
                } catch (e: Exception) {
                    null
                }
            }

            val busNumber: String? = jsonObject["BUS_NO"]?.let {
                try {
                    it.asString
                } catch (e: Exception) {
                    null
                }
            }

            var busStopIndex: Int? = jsonObject["WAYPOINT_ORD"]?.let {
                try {
                    it.asInt
                } catch (e: Exception) {
                    null
                }
            }

            // WAYPOINT_ORD is 1-based
            busStopIndex = busStopIndex?.minus(1)

            // A missing or unreadable low-floor flag counts as false.
            val arrivalInfo = BusStop.ArrivalInfo().also {
                it.busNumber = busNumber
                it.lowBus = isLowBus ?: false
            }

            // A null or out-of-range index drops the bus silently, e.g. WAYPOINT_ORD 3 becomes
            // index 2 and needs at least three cached stops.
            if (busStopIndex != null && cachedBusStops.size > busStopIndex) {
                val busStop = cachedBusStops[busStopIndex]
                // Arrival infos are appended to the BusStop objects obtained from the cache, not
                // to copies made here.
                busStop.arrivalInfos.add(arrivalInfo)
                // The identity check lists each stop once even when several buses are at it, e.g.
                // two buses at index 2 give one entry holding two arrival infos.
                if (updatedBusStops.none { it === busStop }) updatedBusStops.add(busStop)
            }
        }

        // Only stops that received at least one bus are returned.
        return Result(BusStops(updatedBusStops.toMutableList()))
    }

    // endregion

    // region 노선 정보(Info) 불러오기

    @Throws(UnsupportedEncodingException::class)
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // This is the same route page that loadBusStopsOf reads, but here only its timetable text
        // is used.
        val url = "https://bus.chilgok.go.kr/moMap/mBusRouteResult.do?" +
                "station_id=&route_id=${route.routeID}&searchType=1&searchKeyword=&searchType=N"

        val response: HTTPRequestUtility.Response<String> = HTTPRequestUtility.getInstance().requestSync(url, "GET", null, null, null, "utf-8", true)
        val value: String? = response.value

        val exception: Exception? = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        val htmlResponse: HTTPRequestUtility.Response<Document> =
            try {
                if (value != null) {
                    HTTPRequestUtility.Response(value = Jsoup.parse(value), exception = null)
                } else {
                    HTTPRequestUtility.Response(value = null, exception = exception ?: UnknownHTTPException())
                }
            } catch (e: Exception) {
                HTTPRequestUtility.Response(value = null, exception = e)
            }

        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val infoStringArray: List<String>? = html?.let { document ->
            val result = mutableListOf<String>()
            // The text of every .txt_default element under p.time_etc is collected with spaces
            // removed, so label and time entries come out one after another.
            document.select("p.time_etc")
                .select(".txt_default")
                .forEach { txt -> result.add(txt.text().replace(" ", "")) }
            result
        }

        val infoElements: MutableList<InfoElement> = mutableListOf()

        infoStringArray!!.let { array ->
            TimeElement().apply {
                // The time follows the label entry
                for (index in array.indices) {
                    // A label entry matching one of the two keywords sets the start or end time
                    // from the entry right after it; any other entry is skipped.
                    when {
                        array[index].contains("첫차") -> {
                            startTime = array[index + 1].toMillisecondsOrNull()
                        }

                        array[index].contains("막차") -> {
                            endTime = array[index + 1].toMillisecondsOrNull()
                        }
                    }
                }
            }.let {
                // The TimeElement is added only when isValid accepts it, so a page without usable
                // times contributes no time element.
                if (it.isValid()) infoElements.add(it)
            }
        }.also {
            // A TextElement linking to the timetable page is always appended, with the route name
            // URL-encoded as UTF-8; that encode call is the source of the declared
            // UnsupportedEncodingException.
            infoElements.add(TextElement("배차시간표", "https://bus.chilgok.go.kr/city_bus/time_table.do?route_id=${route.routeID}&brtId=" + URLEncoder.encode(route.name, "utf-8")))
        }

        return Result(infoElements)
    }

    // endregion
}
