/*
 * Fetches and parses Chuncheon bus data from the chuncheon-pti.kr site into the library's Route,
 * BusStop and InfoElement models. Route lookups for a stop read a timetable JSON block embedded in
 * a CDATA section and then merge in a second, live request keyed by route ID. Stop lists for a
 * route are scraped from an HTML page with CSS selectors. Route info is built only from metadata
 * already attached to the Route, so loadInfoOf works on routes produced by loadRoutesOf. Every
 * request is synchronous, so callers must avoid the main thread.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toMillisecondsOrNull
import org.jsoup.nodes.Document

class ChuncheonDataProvider : DataProvider {
    /**
     * Routes returned for a stop carry arrival data, but stops never do, which matches the
     * NotSupportedException overloads below.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = true
    override fun isBusStopsContainsArrivalInfos(): Boolean = false
    override fun isBusStopsArrivalInfosAvailable(): Boolean = false

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID fails early with BusStopException, before any request is made.
        val id = busStop.busStopID ?: return Result(BusStopException())

        val url = "https://chuncheon-pti.kr/index.php?mt=data&cm=road&cmd=detailstop&subcmd=getinfo&id=$id"

        val response = HTTPRequestUtility.getInstance().requestSync<String>(
            address = url,
            method = "GET",
            parameters = null,
            body = null,
            headers = null,
            charset = "euc-kr",
            ignoreSSLException = false
        )
        response.exception?.let { return Result(it) }
        // The value is assumed to be present whenever the response reports no exception.
        val value = response.value!!

        // The JSON payload is the text between the CDATA markers; if those markers are missing and
        // the result is empty, first() throws instead of returning a Result.
        val jsonStr = value.substringsInBracket("<data><![CDATA[", "]]></data>").first().trim()
        val json = JsonParser.parseString(jsonStr).asJsonObject

        val busTimeJson = json.get("BUS_TIME").asJsonObject
        // Keys are sorted as numbers, so "10" comes after "2"; keys that are not numbers map to
        // null and sort first, so "x", "2", "10" becomes "x", "2", "10".
        val busTimeKeys = busTimeJson.keySet().sortedBy { key -> key.toIntOrNull() }

        val routes = mutableListOf<Route>()
        for (key in busTimeKeys) {
            val busTimeElemJson = busTimeJson.get(key).asJsonObject

            val routeID = busTimeElemJson.get("BUS_ID")?.asStringOrNull()
            val routeName = busTimeElemJson.get("BUS_NAME")?.asStringOrNull()
            val routeType = busTimeElemJson.get("BUS_INFO")?.asStringOrNull()
            val days = busTimeElemJson.get("BUS_DAYS")?.asStringOrNull()

            val route = Route()
            route.area = Area.CHUNCHEON
            route.routeID = routeID
            route.name = routeName
            route.type = routeType
            // Only the day text is stored as metadata, and loadInfoOf later turns it into a
            // DayCondition.
            if (days != null) route.addMeta("days", days)

            // Duplicate entries are dropped according to Route's own equality check, which keeps
            // only the first match.
            if (!routes.contains(route)) {
                routes.add(route)
            }
        }

        // 실시간 정보 읽기
        val realtimeRoutes = runCatching { _loadArrivalInfosOf(busStop).value }.getOrNull()
        if (realtimeRoutes != null) {
            for (realtimeRoute in realtimeRoutes) {
                val routesWithID = routes.filter { r -> r.routeID == realtimeRoute.routeID }
                if (routesWithID.isNotEmpty()) {
                    for (routeWithID in routesWithID) {
                        // Each route with a matching ID is given the same arrivalInfos list
                        // reference, not a copy.
                        routeWithID.arrivalInfos = realtimeRoute.arrivalInfos
                    }
                } else {
                    // A live route with no timetable entry is appended as-is, without type or days
                    // metadata.
                    routes.add(realtimeRoute)
                }
            }
        }

        return Result(Routes(routes))
    }
    /**
     * 실시간 버스 노선 정보만 반환
     */
    private fun _loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        val id = busStop.busStopID ?: return Result(BusStopException())

        val url = "https://chuncheon-pti.kr/index.php?mt=data&cm=road&cmd=detailstop&subcmd=getrealtime&id=$id"

        val response = HTTPRequestUtility.getInstance().requestSync<String>(
            address = url,
            method = "GET",
            parameters = null,
            body = null,
            headers = null,
            charset = "euc-kr",
            ignoreSSLException = false
        )
        response.exception?.let { return Result(it) }

        val list = mutableListOf<Route>()

        val value = response.value!!
        val jsonStr = value.substringsInBracket("<data><![CDATA[", "]]></data>").first().trim()
        val json = JsonParser.parseString(jsonStr).asJsonObject

        // In the live JSON each key is a route ID and maps to an object whose "0" field is the
        // name and whose "1" field is the arrival time in seconds.
        for (key in json.keySet()) {
            val elem = json.get(key).asJsonObject
            val route = Route()
            route.area = Area.CHUNCHEON
            route.routeID = key
            route.name = elem.get("0")?.asStringOrNull()
            // Exactly one ArrivalInfo is added per route; when "1" is missing or cannot be parsed,
            // an empty ArrivalInfo stands in for it.
            route.arrivalInfos.add(
                elem.get("1")
                    ?.asStringOrNull()
                    ?.toIntOrNullAdvanced()
                    ?.let { sec -> Route.ArrivalInfo().apply { estimatedSeconds = sec } }
                    ?: Route.ArrivalInfo()
            )
            list.add(route)
        }

        return Result(Routes(list))
    }
    /**
     * Arrival info for a stop comes from the same merged timetable-plus-live list.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = loadRoutesOf(busStop)
    override fun loadArrivalInfosOf(
        busStop: BusStop,
        route: Route
    ): Result<List<Route.ArrivalInfo>> = Result(NotSupportedException())

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val id = route.routeID ?: return Result(RouteException())

        val url = "https://chuncheon-pti.kr/index.php?mt=page&mp=p2_3_1&mm=road&cmd=table&subcmd=view&id=$id"

        val response = HTTPRequestUtility.getInstance().requestSync<Document>(
            address = url,
            method = "GET",
            parameters = null,
            body = null,
            headers = null,
            charset = "euc-kr",
            ignoreSSLException = false
        )
        response.exception?.let { return Result(it) }

        val list = mutableListOf<BusStop>()
        val document = response.value!!
        // Each matching div is one stop; the stop ID is taken from the anchor's onclick call, so
        // text like "('ds','1234')" gives "1234".
        for (busStopJson in document.select("#routeList > ul > li > div")) {
            val busStopName = busStopJson.select("span.nm").text().trim()
            val busStopID = busStopJson.select("a").attr("onclick")
                .substringsInBracket("'ds','", "')").first().trim()

            val busStop = BusStop()
            busStop.area = Area.CHUNCHEON
            busStop.name = busStopName
            busStop.busStopID = busStopID
            // The site offers only one ID, so it fills both the full and the short stop ID.
            busStop.shortBusStopID = busStopID

            list.add(busStop)
        }
        return Result(BusStops(list))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> = Result(NotSupportedException())

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route with no metadata yields an empty list, not an error.
        val metaData = route.meta ?: return Result(emptyList())

        // Of these keys, loadRoutesOf writes only "days"; the others stay null unless some other
        // code sets them.
        val firstTime = metaData.get("firstTime")?.asStringOrNull()
        val lastTime = metaData.get("lastTime")?.asStringOrNull()
        val count = metaData.get("count")?.asIntOrNull()
        val days = metaData.get("days")?.asStringOrNull()
        val motorcycleTimetable = metaData.get("times")?.asStringOrNull()

        // Both the time and the count elements are always created, even when all their values are
        // null, and a missing day string is parsed as empty text.
        val elements = mutableListOf<InfoElement>(
            TimeElement(
                startTime = firstTime?.toMillisecondsOrNull(),
                endTime = lastTime?.toMillisecondsOrNull(),
                condition = DayCondition.parse(days ?: "")
            ),
            CountElement(
                count = count,
                condition = DayCondition.parse(days ?: "")
            )
        )
        // The timetable text element is added only when a "times" string exists.
        if (motorcycleTimetable != null) {
            elements += TextElement("운행시간표", motorcycleTimetable)
        }

        return Result(elements)
    }

    // Values that cannot be read as the requested type become null
    private fun JsonElement.asStringOrNull(): String? =
        try {
            asString
        } catch (e: Exception) {
            null
        }

    private fun JsonElement.asIntOrNull(): Int? =
        try {
            // Gson also converts a numeric string such as "12" here, and anything it cannot parse
            // falls back to null.
            asInt
        } catch (e: Exception) {
            null
        }
}
