// Part of the replacement for the bus information servers (see ReplacementServer): Busan's hosts.
package replacement

/**
 * bus.busan.go.kr (the BIMS pages: XML lists read with jsoup, and the route search HTML) and the
 * real-time server at 121.174.75.24 (a script page naming the line id, and `|`/`^` separated text).
 * Both speak euc-kr.
 */
object BusanServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.busan.go.kr"] = ReplacementServer.Host("euc-kr") { request ->
            val area = DataSet.area("BUSAN")
            when (request.path) {
                "/busanBIMS/Ajax/busStopList.asp" -> xml(routesAt(area, request.parameter("optBusNum")))
                "/busanBIMS/Ajax/map_Arrival.asp" -> xml(arrivalsAt(area, request.parameter("optARSNO")))
                "/busanBIMS/Ajax/busLineList.asp" -> xml(line(area, request.parameter("optBusNum")))
                "/busanBIMS/bus_map/BLineTypeList.asp" -> xml(lineTypes(area, request.parameter("btype")))
                "/busanBIMS/bus_map/frm_busRoute.asp" -> html(routeSearch(area, request.parameter("key")))
                else -> null
            }
        }
        hosts["121.174.75.24"] = ReplacementServer.Host("euc-kr") { request ->
            val area = DataSet.area("BUSAN")
            when (request.path) {
                "/bims_web/popup2/RealTimeBus.aspx" -> html(realTimePage(area, request.parameter("BNUM")))
                "/bims_web/Ajax/RealBus.aspx" -> ReplacementServer.Reply(realBus(area, request.parameter("lid")), "text/plain")
                else -> null
            }
        }
    }

    private fun xml(items: String) =
        ReplacementServer.Reply("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<busList>\n$items</busList>\n", "text/xml")

    private fun html(body: String) =
        ReplacementServer.Reply("<!DOCTYPE html>\n<html><head><meta charset=\"euc-kr\"></head>\n<body>\n$body</body></html>\n", "text/html")

    private fun escape(text: Any?) = text?.toString().orEmpty()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** One element with the attributes given (empty values left out). */
    private fun element(name: String, vararg attributes: Pair<String, Any?>) =
        "<$name " + attributes.filter { it.second != null }.joinToString(" ") { "${it.first}=\"${escape(it.second)}\"" } + " />\n"

    private fun stopName(area: AreaData, id: String) = area.stop(id)!!.name

    /** The bus number the real-time pages know a route by: the number in the name, or for 마을 routes the listed one. */
    private fun busNumber(route: Route): String =
        if ("마을" in route.type) route.id
        else route.name.let { if ("[" in it && "]" in it) it.substringAfter("[").substringBefore("]") else it }
            .replace("(심야)", "-F").replace("(오전)", "-F").replace("A", "").replace("()", "").replace("[]", "")

    /** The routes through a stop. */
    private fun routesAt(area: AreaData, stopId: String?): String {
        val stop = area.stop(stopId) ?: return ""
        return area.routesAt(stop).joinToString("") {
            element("bus", "value1" to it.id, "text1" to it.name, "text2" to it.type, "text3" to stopName(area, it.stops.last()))
        }
    }

    /** Each route through the stop with its nearest bus: stops before the stop and minutes. */
    private fun arrivalsAt(area: AreaData, stopId: String?): String {
        val stop = area.stop(stopId) ?: return ""
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return area.routesAt(stop).joinToString("") { route ->
            val arrival = arrivals[route.id]
            element("bus",
                "value0" to route.name,
                "value1" to stop.id,
                "value2" to stop.name,
                "value3" to stopName(area, route.stops.last()),
                "value4" to (arrival?.stopCount ?: ""),
                "value5" to (arrival?.let { it.seconds / 60 } ?: ""),
                "value6" to route.id,
                "value7" to (arrival?.bus?.number ?: ""))
        }
    }

    /** The route's ends, then its times and intervals, then its stops in order. */
    private fun line(area: AreaData, routeId: String?): String {
        val route = area.route(routeId) ?: return ""
        val interval = "${route.interval}분"
        return element("line", "text1" to route.name, "text2" to route.type,
                "text3" to stopName(area, route.stops.first()), "text4" to stopName(area, route.stops.last())) +
            element("line", "value1" to route.firstTime, "text1" to route.lastTime,
                "text2" to interval, "text3" to interval, "text4" to interval) +
            area.stopsOf(route).joinToString("") {
                element("line", "value1" to it.id, "text1" to it.name, "text2" to it.longitude, "text3" to it.latitude, "text4" to it.shortId)
            }
    }

    /** The 마을 routes (btype=A) with the bus numbers the real-time pages know them by. */
    private fun lineTypes(area: AreaData, type: String?): String =
        if (type != "A") "" else area.routes.filter { "마을" in it.type }.joinToString("") {
            element("lineno", "val1" to busNumber(it), "val2" to it.name)
        }

    /** The route search page for a key digit: the routes whose number starts with it. */
    private fun routeSearch(area: AreaData, key: String?): String =
        area.routes.filter { route -> key != null && route.name.firstOrNull { it.isDigit() }?.toString() == key }.joinToString("") { route ->
            "<div class=\"bline_result\">\n" +
                "<p class=\"busno\"><img src=\"/busanBIMS/images/bus_type.gif\" alt=\"${escape(route.type)}\"><span>${escape(route.name)}</span></p>\n" +
                "<p class=\"busstop\">${escape(stopName(area, route.stops.first()))}<span><br><i class=\"fa fa-long-arrow-down arrowBusstop\"></i></span>" +
                "${escape(stopName(area, route.stops.last()))}</p>\n" +
                "<p class=\"btmore\"><img class=\"btnIMG\" src=\"/busanBIMS/images/btn_more.gif\" value=\"${escape(route.id)}_${escape(route.name)}\"></p>\n" +
                "</div>\n"
        }

    /** The real-time page of a bus number; its script names the route's line id after "EVED". */
    private fun realTimePage(area: AreaData, busNumber: String?): String {
        val route = area.routes.firstOrNull { busNumber != null && busNumber(it) == busNumber }
            ?: return "<p>노선 정보가 없습니다.</p>\n"
        return "<div id=\"busLine\"></div>\n<script type=\"text/javascript\">\n" +
            "var EVED = '${route.id}^${busNumber(route)}^${stopName(area, route.stops.first())}^${stopName(area, route.stops.last())}';\n" +
            "fnRealBus(EVED);\n</script>\n"
    }

    /**
     * The line's nodes, `|` separated, with `^` separated fields: 0 order, 1 stop id, 2 name,
     * 3 stop number, 4-5 position, 10 the bus standing there, 11 any other buses there.
     */
    private fun realBus(area: AreaData, lid: String?): String {
        val route = area.route(lid) ?: return ""
        return area.stopsOf(route).mapIndexed { index, stop ->
            val buses = route.buses.filter { it.at == index }.map { it.number }
            listOf((index + 1).toString(), stop.id, stop.name, stop.shortId, stop.longitude.toString(), stop.latitude.toString(),
                "", "", "", "", buses.firstOrNull().orEmpty(), buses.drop(1).joinToString(",")).joinToString("^")
        }.joinToString("|")
    }
}
