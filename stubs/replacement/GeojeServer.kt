// Part of the replacement for the bus information servers (see ReplacementServer): Geoje's hosts.
package replacement

/**
 * bis.geoje.go.kr (utf-8, HTML): the map pages' lists (`realTimeBusInfo.do`: lines of a stop, the
 * line search, a line's stops) and the mobile pages (`mobileMain.do`: arrivals at a stop, the buses
 * along a line). Routes are links calling `setRoute('id','name')`, stops `setStationPos(...)`.
 */
object GeojeServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bis.geoje.go.kr"] = ReplacementServer.Host { request ->
            val area = DataSet.area("GEOJE")
            when (request.path to request.parameter("action")) {
                "/map/realTimeBusInfo.do" to "stationLineList" ->
                    page(lines(area.stop(request.parameter("searchBusStopId"))?.let(area::routesAt).orEmpty(), area))
                "/map/realTimeBusInfo.do" to "searchLineList" ->
                    page(lines(area.routes.filter { it.name.contains(request.parameter("searchLineName").orEmpty()) }, area))
                "/map/realTimeBusInfo.do" to "routeSearchResult" -> page(lineStops(area, request.parameter("searchLineId")))
                "/mobile/mobileMain.do" to "arriveStationResult" -> page(arrivals(area, request.parameter("searchBusStopId")))
                "/mobile/mobileMain.do" to "searchLineResult" -> page(locations(area, request.parameter("searchLineId")))
                else -> null
            }
        }
    }

    private fun page(body: String) = ReplacementServer.Reply(
        "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>거제시 BIS</title></head>\n<body>\n$body</body></html>\n", "text/html")

    private fun escape(text: Any?) = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    private fun ends(area: AreaData, route: Route) = "${area.stop(route.stops.first())!!.name}-${area.stop(route.stops.last())!!.name}"

    /** Line links: "name(first-last)", the onclick naming the line id and name. */
    private fun lines(routes: List<Route>, area: AreaData) = "<ul class=\"lineList\">\n" + routes.joinToString("") {
        "<li><a href=\"#\" onclick=\"setRoute('${escape(it.id)}','${escape(it.name)}');\">${escape(it.name)}(${escape(ends(area, it))})</a></li>\n"
    } + "</ul>\n"

    /** A line's stops in order: name [number], the onclick giving name, id, longitude, latitude. */
    private fun lineStops(area: AreaData, routeId: String?) = "<ul class=\"stationList\">\n" +
        area.route(routeId)?.let(area::stopsOf).orEmpty().joinToString("") {
            "<li><a href=\"#\" onclick=\"setStationPos('${escape(it.name)}','${escape(it.id)}','${it.longitude}','${it.latitude}');\">" +
                "${escape(it.name)} [${escape(it.shortId)}]</a></li>\n"
        } + "</ul>\n"

    /** The nearest bus of each line coming to the stop: where it is, stops before, minutes. */
    private fun arrivals(area: AreaData, stopId: String?) = "<div class=\"contents\">\n" +
        area.stop(stopId)?.let(area::arrivalsAt).orEmpty().joinToString("") {
            val at = area.stop(it.route.stops[it.bus.at])!!.name
            val time = if (it.stopCount == 0) "잠시 후 도착" else "${it.seconds / 60}분 후 도착"
            "<div class=\"businfolist\">\n<p class=\"area4\"><span>${escape(it.route.name)}번</span></p>\n" +
                "<p class=\"area5\"><span>${escape(at)}(${it.stopCount} 정류장 전)</span> <span class=\"f14 st\">$time</span></p>\n</div>\n"
        } + "</div>\n"

    /** A line's stops, each with the bus standing there: "number(저상)". */
    private fun locations(area: AreaData, routeId: String?): String {
        val route = area.route(routeId) ?: return "<div class=\"contents\"></div>\n"
        return "<div class=\"contents\">\n" + area.stopsOf(route).mapIndexed { index, stop ->
            val bus = route.buses.firstOrNull { it.at == index }
            "<div class=\"businfolist2\"><span class=\"infotxt2\">${escape(stop.name)} [${escape(stop.shortId)}]</span>" +
                (bus?.let { "<span class=\"infotxt1\">${escape(it.number)}${if (it.lowFloor) "(저상)" else ""}</span>" } ?: "") + "</div>\n"
        }.joinToString("") + "</div>\n"
    }
}
