// Part of the replacement for the bus information servers (see ReplacementServer): MoMap's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The map software of Gumi (bis.gumi.go.kr, JSON "rows" under /realtime/) and Chilgok
 * (bus.chilgok.go.kr, mobile HTML pages under /moMap/ and JSON under /map/ and /MoCitybus/). Both
 * number a route's stops from 1 (brsSeqno, WAYPOINT_ORD), place buses by that number and give each
 * route through a stop with its nearest bus's remaining stops and minutes.
 */
object MoMapServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bis.gumi.go.kr"] = ReplacementServer.Host { request -> gumi(DataSet.area("GUMI"), request) }
        hosts["bus.chilgok.go.kr"] = ReplacementServer.Host { request -> chilgok(DataSet.area("CHILGOK"), request) }
    }

    // ---- shared by both hosts

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in pairs) when (value) {
            null -> {}
            is Number -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun first(area: AreaData, route: Route) = area.stop(route.stops.first())!!.name
    private fun last(area: AreaData, route: Route) = area.stop(route.stops.last())!!.name

    /** Each route through [stop] with the nearest bus coming (null when none is). */
    private fun routesWithArrivals(area: AreaData, stop: Stop?): List<Pair<Route, Arrival?>> {
        stop ?: return emptyList()
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return area.routesAt(stop).map { it to arrivals[it.id] }
    }

    /** The buses of a route with the 1-based number of the stop they stand at. */
    private fun positions(route: Route?) = route?.buses.orEmpty().map { (it.at + 1) to it }

    // ---- Gumi: POSTs with a form and GET lists, each answered with {"rows": [...]}

    private fun gumi(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? {
        val route = area.route(request.parameter("routeId"))
        val rows = when (request.path.removePrefix("/realtime/")) {
            "getRealtimeArrivalInfo" -> routesWithArrivals(area, area.stop(request.parameter("serviceId"))).map { (route, arrival) ->
                obj(
                    "routeId" to route.id, "brtId" to route.name, "startStop" to first(area, route), "lastStop" to last(area, route),
                    "remainStop" to arrival?.stopCount?.toString(), "remainTime" to arrival?.let { (it.seconds / 60).toString() }
                )
            }
            "getRealtimeRoute" -> route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
                obj("serviceId" to stop.id, "stopName" to stop.name, "stopX" to stop.longitude, "stopY" to stop.latitude, "brsSeqno" to index + 1)
            }
            "getRealtimeBusLoc" -> positions(route).map { (seq, bus) -> obj("bidNo" to bus.number, "brsSeqno" to seq) }
            "getRouteTitleInfo" -> listOfNotNull(route?.let { obj("routeId" to it.id, "firstTime" to it.firstTime, "lastTime" to it.lastTime) })
            "selectRealtimeRouteList" -> area.routes.map {
                obj("routeId" to it.id, "brtId" to it.name, "startStop" to first(area, it), "lastStop" to last(area, it))
            }
            "selectRealtimeBusstopList" -> area.stops.map {
                obj("stopServiceid" to it.id, "stopKname" to it.name, "stopX" to it.longitude, "stopY" to it.latitude)
            }
            else -> return null
        }
        return ReplacementServer.Reply(JsonObject().apply { add("rows", array(rows)) }.toString())
    }

    // ---- Chilgok: HTML pages for a stop, a route and the route list; JSON for positions and stop search

    private fun chilgok(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? {
        fun p(name: String) = request.parameter(name).orEmpty()
        val route = area.route(p("route_id"))
        return when (request.path) {
            "/moMap/mBusStopResult.do" -> page(stopResult(area, (area.stop(p("station_id")) ?: area.stop(p("searchKeyword")))))
            "/moMap/mBusRouteResult.do" -> page(routeResult(area, route))
            "/moMap/mBusRoute.do" -> page("<ul class=\"search_result\">" + area.routes.joinToString("") {
                "<li><div class=\"info_txt\" id=\"${it.id}\"><strong id=\"routeNm\">${it.name}</strong>" +
                    "<span class=\"b_exp\">(${first(area, it)} → ${last(area, it)})</span></div></li>"
            } + "</ul>")
            "/map/RoutePosition.do" -> ReplacementServer.Reply(array(positions(route).map { (seq, bus) ->
                obj("BUS_NO" to bus.number, "BUS_LOW" to if (bus.lowFloor) "1" else "0", "WAYPOINT_ORD" to seq, "ROUTE_ID" to route!!.id)
            }).toString())
            "/MoCitybus/AjaxSearchStop.do" -> ReplacementServer.Reply(array(area.stops.filter { matches(it, p("searchKeyword")) }.map {
                obj("STOP_ID" to it.id.toLong(), "STOP_SERVICEID" to it.shortId.toLong(), "STOP_KNAME" to it.name, "LOCAL_X" to it.longitude, "LOCAL_Y" to it.latitude)
            }).toString())
            else -> null
        }
    }

    private fun page(content: String) = ReplacementServer.Reply(
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>칠곡군 버스정보</title></head><body>$content</body></html>", "text/html"
    )

    /** The routes through the stop, each with "(first → last)" and the nearest bus's stops and minutes. */
    private fun stopResult(area: AreaData, stop: Stop?): String {
        val items = routesWithArrivals(area, stop).joinToString("") { (route, arrival) ->
            "<li><p class=\"con_txt\"><strong>${route.name}</strong> <span>(${first(area, route)} → ${last(area, route)})</span></p>" +
                "<a href=\"#\" class=\"con_view01\" id=\"${route.id}_${stop!!.id}\">노선보기</a>" +
                (arrival?.let { "<p class=\"con_view02\"><strong>${it.stopCount}</strong>정류장 전</p><p class=\"con_view03\"><strong>${it.seconds / 60}</strong>분</p>" }
                    ?: "<p class=\"con_view04\">도착정보 없음</p>") + "</li>"
        }
        val title = stop?.let { "<h2 class=\"stop_title\">${it.name} (${it.shortId})</h2>" } ?: "<p class=\"no_result\">검색 결과가 없습니다.</p>"
        return "$title<div class=\"result_box\"><ul>$items</ul></div>"
    }

    /** The route's times (labels and values as separate txt_default) and its stops "(short id)" and names. */
    private fun routeResult(area: AreaData, route: Route?): String {
        route ?: return "<p class=\"no_result\">검색 결과가 없습니다.</p><div class=\"route_stops\"><ul></ul></div>"
        val buses = positions(route).groupBy({ it.first }, { it.second })
        return "<div class=\"route_info\"><h2>${route.name}</h2><p class=\"time_etc\">" +
            listOf("첫차", route.firstTime, "막차", route.lastTime, "배차간격", "${route.interval}분").joinToString("") { "<span class=\"txt_default\">$it</span>" } +
            "</p></div><div class=\"route_stops\"><ul>" +
            area.stopsOf(route).withIndex().joinToString("") { (index, stop) ->
                "<li class=\"r_stop\" id=\"${stop.id}\"><span class=\"stop_no\">(${stop.shortId})</span><span class=\"stop_nm\">${stop.name}</span>" +
                    buses[index + 1].orEmpty().joinToString("") { "<span class=\"bus_no\">${it.number}</span>" } + "</li>"
            } + "</ul></div>"
    }

    private const val INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"

    /** Stop search: a lone initial consonant matches names with a syllable of it; other text matches name or number. */
    private fun matches(stop: Stop, keyword: String): Boolean = when {
        keyword.isEmpty() -> false
        keyword.length == 1 && keyword[0] in INITIALS -> stop.name.any { it in '가'..'힣' && INITIALS[(it - '가') / 588] == keyword[0] }
        else -> keyword in stop.name || keyword in stop.shortId
    }
}
