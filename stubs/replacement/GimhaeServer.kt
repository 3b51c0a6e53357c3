// Part of the replacement for the bus information servers (see ReplacementServer): Gimhae's hosts.
package replacement

/**
 * bus.gimhae.go.kr (euc-kr) under /ver4/map/: the result pages (`inc/inc_result_*.php`, HTML tables:
 * lines of a stop or all lines, the buses along a line, a line's details) and `ajax_get_data.php`
 * (XML: `data` arrivals at a stop, `data1` a line's stops).
 */
object GimhaeServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.gimhae.go.kr"] = ReplacementServer.Host("euc-kr") { request ->
            val area = DataSet.area("GIMHAE")
            val keyword = request.parameter("txtKeyword").orEmpty()
            when (request.path) {
                "/ver4/map/inc/inc_result_line.php" -> page(lines(area,
                    if (request.parameter("hdGubn") == "B") area.stop(keyword)?.let(area::routesAt).orEmpty()
                    else area.routes.filter { it.name.contains(keyword) }))
                "/ver4/map/inc/inc_result_bus_location.php" -> page(locations(area, area.route(keyword)))
                "/ver4/map/inc/inc_result_line_detail.php" -> page(detail(area, area.route(keyword)))
                "/ver4/map/ajax_get_data.php" -> when (request.parameter("mode")) {
                    "BUS_ARRIVAL" -> xml(arrivals(area, area.stop(request.parameter("keyword"))))
                    "LINE" -> xml(area.route(request.parameter("keyword"))?.let(area::stopsOf).orEmpty().joinToString("") {
                        element("data1", "d1" to it.id, "d2" to it.name, "d3" to it.longitude, "d4" to it.latitude, "d5" to it.shortId)
                    })
                    else -> xml("")
                }
                else -> null
            }
        }
    }

    private fun page(body: String) = ReplacementServer.Reply(
        "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=euc-kr\"></head>\n<body>\n$body</body></html>\n", "text/html")

    private fun xml(items: String) = ReplacementServer.Reply("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<root>\n$items</root>\n", "text/xml")

    private fun escape(text: Any?) = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun element(name: String, vararg attributes: Pair<String, Any?>) =
        "<$name " + attributes.joinToString(" ") { "${it.first}=\"${escape(it.second ?: "")}\"" } + "></$name>\n"

    private fun name(area: AreaData, stopId: String) = area.stop(stopId)!!.name

    /** A table whose first row is its header, as the pages' tables are. */
    private fun table(id: String, header: List<String>, rows: List<String>) =
        "<div id=\"$id\"><table><tbody>\n<tr>${header.joinToString("") { "<th>$it</th>" }}</tr>\n${rows.joinToString("")}</tbody></table></div>\n"

    /** The lines: number (link fnLineSelect('id')), type, first~last stop. */
    private fun lines(area: AreaData, routes: List<Route>) = table("nw_table1", listOf("노선", "구분", "운행구간"), routes.map {
        "<tr><td><a href=\"#\" onclick=\"fnLineSelect('${escape(it.id)}')\"><span>${escape(it.name)}</span></a></td>" +
            "<td>${escape(it.type)}</td><td>${escape(name(area, it.stops.first()))}~${escape(name(area, it.stops.last()))}</td></tr>\n"
    })

    /** Each line through the stop: its nearest bus (where it is, about how many minutes), else the first departure. */
    private fun arrivals(area: AreaData, stop: Stop?): String {
        stop ?: return ""
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return area.routesAt(stop).joinToString("") { route ->
            val arrival = arrivals[route.id]
            element("data", "d1" to route.name, "d2" to route.id,
                "d3" to arrival?.let { name(area, route.stops[it.bus.at]) },
                "d4" to arrival?.let { if (it.stopCount == 0) "곧도착" else "약 ${it.seconds / 60}분" },
                "d5" to name(area, route.stops.last()),
                "d6" to (arrival?.bus?.lowFloor?.let { if (it) "1" else "0" }),
                "d7" to (if (arrival == null) route.firstTime else null))
        }
    }

    /** The line's stops (all in the up table), the bus standing at a stop shown in its cell. */
    private fun locations(area: AreaData, route: Route?): String {
        val rows = route?.let(area::stopsOf).orEmpty().mapIndexed { index, stop ->
            val bus = route!!.buses.firstOrNull { it.at == index }
            "<tr><td title=\"${escape(stop.name)}\">${escape(stop.name)} [${escape(stop.shortId)}]" +
                (bus?.let { "<img src=\"/ver4/images/bus.gif\" title=\"차량정보\">${if (it.lowFloor) "<b>저상</b>" else ""}${escape(it.number)}" } ?: "") +
                "</td><td><a href=\"#\" onclick=\"fnStationMap('${escape(stop.id)}','${stop.longitude}','${stop.latitude}')\">위치</a></td></tr>\n"
        }
        val header = listOf("정류소", "위치")
        return table("tblLocationU", header, rows) + table("tblLocationD", header, emptyList())
    }

    /** The line's ends with first/last departures (the end's shifted by the running time), interval, buses, company. */
    private fun detail(area: AreaData, route: Route?): String {
        route ?: return "<table summary=\"노선상세정보\"></table>\n"
        val run = (route.stops.size - 1) * DataSet.SECONDS_PER_STOP / 60
        fun later(time: String) = time.split(":").let { (h, m) -> (h.toInt() * 60 + m.toInt() + run).let { "%02d:%02d".format(it / 60 % 24, it % 60) } }
        fun end(kind: String, stopId: String, shift: (String) -> String) =
            "<tr><th>$kind</th><td>${escape(name(area, stopId))}</td><td>첫차 ${shift(route.firstTime)}<br>막차 ${shift(route.lastTime)}</td></tr>\n"
        return "<table summary=\"노선상세정보\">\n" + end("기점", route.stops.first()) { it } + end("종점", route.stops.last(), ::later) +
            "<tr><th>배차간격</th><td>${route.interval}~${route.interval}분</td></tr>\n" +
            "<tr><th>운행차량대수</th><td>${route.buses.size}대</td></tr>\n" +
            "<tr><th>업체</th><td>${escape(route.company)}(${escape(route.phone)})</td></tr>\n</table>\n"
    }
}
