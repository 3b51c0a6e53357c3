// Part of the replacement for the bus information servers (see ReplacementServer): Gangwon's hosts.
package replacement

import com.google.gson.GsonBuilder
import java.time.LocalTime
import java.time.ZoneId

/**
 * Chuncheon (chuncheon-pti.kr, euc-kr: JSON inside CDATA and HTML pages), Gangneung (bis.gn.go.kr,
 * JSON) and Wonju (its.wonju.go.kr, JSON answering forms): three different softwares, answering
 * from their own areas' data.
 */
object GangwonServer {
    private val gson = GsonBuilder().serializeNulls().create()

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["chuncheon-pti.kr"] = ReplacementServer.Host("euc-kr") { chuncheon(DataSet.area("CHUNCHEON"), it) }
        hosts["bis.gn.go.kr"] = ReplacementServer.Host { gangneung(DataSet.area("GANGNEUNG"), it) }
        hosts["its.wonju.go.kr"] = ReplacementServer.Host { wonju(DataSet.area("WONJU"), it) }
    }

    private fun json(value: Any) = ReplacementServer.Reply(gson.toJson(value))

    /** A route's departures from its first stop, first to last bus, every [Route.interval] minutes. */
    internal fun departures(route: Route): List<String> {
        val last = LocalTime.parse(route.lastTime)
        return generateSequence(LocalTime.parse(route.firstTime)) { time ->
            time.plusMinutes(route.interval.toLong()).takeIf { it <= last && it > time }
        }.map { it.toString() }.toList()
    }

    private fun escape(text: Any?) = text?.toString().orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // ---- Chuncheon: one /index.php, the page picked by its parameters ----

    private fun chuncheon(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? {
        if (request.path != "/index.php" && request.path != "/") return null
        val id = request.parameter("id")
        return when {
            request.parameter("mt") == "data" && request.parameter("subcmd") == "getinfo" -> cdata(stopInfo(area, area.stop(id)))
            request.parameter("mt") == "data" && request.parameter("subcmd") == "getrealtime" -> cdata(realtime(area, area.stop(id)))
            request.parameter("cmd") == "table" && request.parameter("subcmd") == "view" -> page(routeTable(area, area.route(id)))
            request.parameter("mp") == "p2_3_1" -> page(routeListPage(area, request.parameter("cpage")?.toIntOrNull() ?: 1))
            else -> null
        }
    }

    private fun cdata(value: Any) = ReplacementServer.Reply(
        "<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<result><code>OK</code><data><![CDATA[${gson.toJson(value)}]]></data></result>\n", "text/xml")

    private fun page(body: String) = ReplacementServer.Reply(
        "<!DOCTYPE html>\n<html><head><meta charset=\"euc-kr\"><title>춘천시 버스정보시스템</title></head>\n<body>\n$body</body></html>\n", "text/html")

    /** Coordinates written without their decimal point, six decimals kept. */
    private fun undotted(value: Double) = String.format("%.6f", value).replace(".", "")

    /** A stop's name and position, and the routes stopping there ("BUS_TIME", keyed by number). */
    private fun stopInfo(area: AreaData, stop: Stop?): Map<String, Any?> {
        stop ?: return mapOf("BUS_TIME" to emptyMap<String, Any>())
        val routes = area.routesAt(stop).mapIndexed { index, route ->
            index.toString() to mapOf("BUS_ID" to route.id, "BUS_NAME" to route.name, "BUS_INFO" to route.type, "BUS_DAYS" to DAYS)
        }.toMap()
        return mapOf("SID" to stop.id, "SNAME" to stop.name, "POS_X" to undotted(stop.latitude), "POS_Y" to undotted(stop.longitude), "BUS_TIME" to routes)
    }

    /** Chuncheon's routes run every day. */
    private const val DAYS = "매일"

    /** The nearest bus of each route on its way to the stop: route id → {"0": name, "1": seconds}. */
    private fun realtime(area: AreaData, stop: Stop?): Map<String, Any> =
        stop?.let { area.arrivalsAt(it) }.orEmpty().associate { it.route.id to mapOf("0" to it.route.name, "1" to it.seconds.toString()) }

    /** A route's page: its days, times and timetable (#busInfo), and its stops in order (#routeList). */
    private fun routeTable(area: AreaData, route: Route?): String {
        route ?: return "<div id=\"busInfo\"></div>\n<div id=\"routeList\"><ul></ul></div>\n"
        val times = departures(route)
        val stops = area.stopsOf(route).joinToString("") {
            "<li><div><a href=\"#\" onclick=\"goMap('ds','${it.id}')\"><span class=\"nm\">${escape(it.name)}</span></a></div></li>\n"
        }
        return "<div id=\"busInfo\">\n<div class=\"tit\"><span class=\"num\">${escape(route.name)}</span> <span class=\"days\">$DAYS</span></div>\n" +
            "<div class=\"time\">첫차 ${route.firstTime} 막차 ${route.lastTime}</div>\n" +
            "<div class=\"table\">${times.size}회 운행 - ${times.joinToString(", ")}</div>\n</div>\n" +
            "<div id=\"routeList\"><ul>\n$stops</ul></div>\n"
    }

    private const val PAGE_SIZE = 10

    /** One page of the route list; a page past the last shows the last again, as the site does. */
    private fun routeListPage(area: AreaData, page: Int): String {
        val pages = area.routes.chunked(PAGE_SIZE).ifEmpty { listOf(emptyList()) }
        val items = pages[(page - 1).coerceIn(0, pages.size - 1)].joinToString("") { route ->
            val stops = area.stopsOf(route)
            "<li><div class=\"tit\"><span class=\"num\">${escape(route.name)}</span><span class=\"desc\">${escape(stops.last().name)} 방면</span>" +
                "<a href=\"#\" onclick=\"goRoute('view','${route.id}','${escape(route.name)}')\">노선보기</a></div>\n" +
                "<div class=\"note\">${escape(stops.first().name)} ↔ ${escape(stops.last().name)}</div>\n" +
                "<div class=\"time\">첫차 ${route.firstTime} / 막차 ${route.lastTime} / ${departures(route).size}회 운행</div></li>\n"
        }
        return "<div id=\"side_content\"><div class=\"lst_bus\"><ul>\n$items</ul></div>\n<div class=\"paging\">$page</div></div>\n"
    }

    // ---- Gangneung ----

    private fun gangneung(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? = when (request.path) {
        "/gangneung/search/route/map" -> json(routeMap(area, area.route(request.parameter("routeId"))))
        "/gangneung/search/station/pop" -> json(mapOf("all" to stationPop(area, area.stop(request.parameter("stationId2")))))
        else -> null
    }

    /** A route's stops ("list"), the stop each bus stands at ("bus") and its first and last times. */
    private fun routeMap(area: AreaData, route: Route?): Map<String, Any> {
        route ?: return mapOf("list" to emptyList<Any>(), "bus" to emptyList<Any>(), "routeSchedule" to emptyList<Any>())
        val list = area.stopsOf(route).mapIndexed { index, stop ->
            mapOf("stationId2" to stop.id, "stationNm" to stop.name, "stopSeq" to index + 1, "lat" to stop.latitude, "lng" to stop.longitude)
        }
        val buses = route.buses.map { mapOf("stopId" to route.stops[it.at], "busNo" to it.number, "lowPlate" to if (it.lowFloor) "1" else "0") }
        val schedule = listOf(mapOf("firstTime" to route.firstTime, "lastTime" to route.lastTime, "interval" to route.interval.toString()))
        return mapOf("list" to list, "bus" to buses, "routeSchedule" to schedule)
    }

    /**
     * Each route through the stop: its nearest bus on the way (its stop's sequence, name and the
     * seconds to come), or, with none on the way, the next departure from the first stop.
     */
    private fun stationPop(area: AreaData, stop: Stop?): List<Map<String, Any?>> {
        stop ?: return emptyList()
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        val now = LocalTime.now(ZoneId.of("Asia/Seoul")).toString().substring(0, 5)
        return area.routesAt(stop).map { route ->
            val common = mapOf("routeId" to route.id, "routeNm" to route.name, "office" to route.company, "stopSeq" to (route.stops.indexOf(stop.id) + 1).toString())
            common + (arrivals[route.id]?.let {
                mapOf("bus1StopSeq" to (it.bus.at + 1).toString(), "bus1StopName" to area.stop(route.stops[it.bus.at])!!.name,
                    "time1ToArrival" to it.seconds.toString(), "bus1No" to it.bus.number)
            } ?: mapOf("nextSchedule" to (departures(route).firstOrNull { it >= now } ?: "운행종료")))
        }
    }

    // ---- Wonju ----

    private fun wonju(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? = when (request.path) {
        "/bus/busStaionAjax.do" -> json(mapOf("bus" to stationBuses(area, area.stop(request.parameter("stationId")))))
        "/bus/busDetail.do" -> json(busDetail(area, area.route(request.parameter("routeId"))))
        else -> null
    }

    /** Route type codes: 13 for 일반 routes, 14 for 공영 ones. */
    private fun wonjuType(route: Route) = if (route.type == "일반") 13 else 14

    /** The routes through a stop, with the stops and minutes of the nearest bus on its way. */
    private fun stationBuses(area: AreaData, stop: Stop?): List<Map<String, Any?>> {
        stop ?: return emptyList()
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return area.routesAt(stop).map { route ->
            val arrival = arrivals[route.id]
            mapOf("routeId" to route.id.toLong(), "routeNm" to route.name, "routeTp" to wonjuType(route),
                "routeSubNm" to area.stop(route.stops.last())!!.name + " 방면",
                "remainStation" to arrival?.stopCount, "predictTm" to arrival?.let { it.seconds / 60 }, "plateNo" to arrival?.bus?.number)
        }
    }

    /** A route's stops, its buses (by 1-based stop order) and its times per kind of day. */
    private fun busDetail(area: AreaData, route: Route?): Map<String, Any> {
        route ?: return mapOf("busStop" to emptyList<Any>(), "busP" to emptyList<Any>(), "BusTerm" to emptyList<Any>())
        val stops = area.stopsOf(route).mapIndexed { index, stop ->
            mapOf("stationId" to stop.id.toLong(), "mobiNum" to stop.shortId, "stationNm" to stop.name,
                "localX" to stop.longitude, "localY" to stop.latitude, "stationOrd" to index + 1)
        }
        val buses = route.buses.map { mapOf("plateNo" to it.number, "stationOrd" to it.at + 1, "lowPlate" to if (it.lowFloor) "1" else "0") }
        val count = departures(route).size
        val terms = listOf("평일", "토요일", "일,공휴일").map {
            mapOf("holyNm" to it, "upFirstTime" to route.firstTime, "upLastTime" to route.lastTime,
                "dnFirstTime" to route.firstTime, "dnLastTime" to route.lastTime, "runCnt" to "${count}회", "company" to route.company)
        }
        return mapOf("busStop" to stops, "busP" to buses, "BusTerm" to terms)
    }
}
