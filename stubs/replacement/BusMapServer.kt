// Part of the replacement for the bus information servers (see ReplacementServer): the bus_map asp hosts.
package replacement

/**
 * The bus_map asp software (euc-kr) that Sacheon (bus.sacheon.go.kr) and Miryang (bis.miryang.go.kr)
 * run: `bus_map/ajax/station_list.asp` and `line_list.asp` answer XML-like lists of elements with
 * attributes (single-quoted, as the older clients cut them out of the text), `bus_map/04.asp` the
 * line map page (HTML rows of stops and buses).
 */
object BusMapServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.sacheon.go.kr"] = host("SACHEON")
        hosts["bis.miryang.go.kr"] = host("MIRYANG")
    }

    private fun host(name: String) = ReplacementServer.Host("euc-kr") { request ->
        val area = DataSet.area(name)
        val keyword = request.parameter("keyword1").orEmpty()
        when (request.path to request.parameter("schType")) {
            "/bus_map/ajax/station_list.asp" to "station_info" -> xml(stationInfo(area, area.stop(keyword)))
            "/bus_map/ajax/station_list.asp" to "station" -> xml(area.stops.filter { it.name.contains(keyword) }.joinToString("") { stop ->
                val next = area.routesAt(stop).firstNotNullOfOrNull { it.stops.getOrNull(it.stops.indexOf(stop.id) + 1) }
                element("result1", "staID" to stop.id, "ARS_ID" to stop.shortId, "staNm" to stop.name,
                    "GPS_X" to stop.longitude, "GPS_Y" to stop.latitude, "nextSta" to next?.let { area.stop(it)!!.name })
            })
            "/bus_map/ajax/line_list.asp" to "line" -> xml(area.routes.filter { it.name.contains(keyword) }.joinToString("") { line(area, it, "result1") })
            "/bus_map/ajax/line_list.asp" to "line_info" -> xml(lineInfo(area, area.route(keyword)))
            "/bus_map/ajax/line_list.asp" to "realTimeBus" -> xml(realTimeBus(area, area.route(keyword)))
            else -> if (request.path == "/bus_map/04.asp") lineMap(area, area.route(request.parameter("lineID"))) else null
        }
    }

    private fun xml(items: String) = ReplacementServer.Reply("<?xml version='1.0' encoding='euc-kr'?>\n<result>\n$items</result>\n", "text/xml")

    private fun escape(text: Any?) = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    private fun element(name: String, vararg attributes: Pair<String, Any?>) =
        "<$name " + attributes.joinToString(" ") { "${it.first}='${escape(it.second ?: "")}'" } + "></$name>\n"

    private fun name(area: AreaData, stopId: String) = area.stop(stopId)!!.name

    private fun line(area: AreaData, route: Route, tag: String) = element(tag, "id" to route.id, "name" to route.name,
        "sName" to name(area, route.stops.first()), "eName" to name(area, route.stops.last()), "codeNm" to route.type)

    /**
     * The lines through a stop (result3), the nearest bus of each coming (result2: where it is,
     * stops and time left) and, for lines with none coming, the first departure (result5).
     */
    private fun stationInfo(area: AreaData, stop: Stop?): String {
        stop ?: return ""
        val arrivals = area.arrivalsAt(stop)
        return area.routesAt(stop).joinToString("") { line(area, it, "result3") } +
            arrivals.joinToString("") {
                element("result2", "LINE_ID" to it.route.id, "LINE_NAME" to it.route.name, "BUS_ID" to it.bus.number,
                    "sLowBus" to (if (it.bus.lowFloor) "1" else "0"), "BUSSTOP_NAME" to name(area, it.route.stops[it.bus.at]),
                    "REMAIN_CNT" to it.stopCount, "REMAIN_TIME" to (if (it.stopCount == 0) "곧 도착" else "${it.seconds / 60}분 ${it.seconds % 60}초 후"))
            } +
            area.routesAt(stop).filter { route -> arrivals.none { it.route == route } }.joinToString("") {
                element("result5", "LINE_ID" to it.id, "start_time" to it.firstTime)
            }
    }

    /** The line's ends, interval and running time in minutes (result1), its company (result2). */
    private fun lineInfo(area: AreaData, route: Route?): String {
        route ?: return ""
        return element("result1", "sStop" to name(area, route.stops.first()), "eStop" to name(area, route.stops.last()),
            "interval" to route.interval, "runTime" to (route.stops.size - 1) * DataSet.SECONDS_PER_STOP / 60,
            "sTime" to route.firstTime, "eTime" to route.lastTime) +
            element("result2", "cmpNm" to route.company, "tel" to route.phone)
    }

    /** The line's stops in order (root/busstop, sSeq from 1), then the buses, each standing at a stop (status 2). */
    private fun realTimeBus(area: AreaData, route: Route?): String {
        route ?: return "<root></root>\n"
        return "<root>\n" + area.stopsOf(route).mapIndexed { index, stop ->
            element("busstop", "BUSSTOP_ID" to stop.id, "sARSId" to stop.shortId, "sBusName" to stop.name, "sSeq" to index + 1)
        }.joinToString("") + "</root>\n" + route.buses.joinToString("") {
            element("result2", "busId" to it.number, "sCurrBusStopSeq" to it.at + 1, "sCurrStatus" to 2, "sLowBus" to (if (it.lowFloor) "1" else "0"))
        }
    }

    /**
     * The line map: rows (div.bus_line) of up to five stops, every second row drawn right to left;
     * each stop a dl with its id on the name's span, a bus standing there shown in span.bus_no.
     */
    private fun lineMap(area: AreaData, route: Route?): ReplacementServer.Reply {
        val stops = route?.let(area::stopsOf).orEmpty().mapIndexed { index, stop ->
            val bus = route!!.buses.firstOrNull { it.at == index }
            "<dl><dt>${bus?.let { "<span class=\"bus_no\">${escape(it.number)}</span>" } ?: ""}</dt>" +
                "<dd><span id=\"${escape(stop.id)}\">${escape(stop.name)}</span></dd></dl>\n"
        }
        val rows = stops.chunked(5).mapIndexed { i, row -> "<div class=\"bus_line\">\n${(if (i % 2 == 1) row.reversed() else row).joinToString("")}</div>\n" }
        return ReplacementServer.Reply("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=euc-kr\"></head>\n<body>\n" +
            "<div id=\"lineMap\">\n${rows.joinToString("")}</div>\n</body></html>\n", "text/html")
    }
}
