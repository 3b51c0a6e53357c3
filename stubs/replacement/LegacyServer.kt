// Part of the replacement for the bus information servers (see ReplacementServer): Legacy's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * The hosts that only the legacy koreabusappcore models request (their areas have no data
 * provider): ANDONG and YECHEON (one software, [Andong]; their bus positions come from
 * 14.46.79.91), YANGSAN ([Yangsan]), GUNSAN ([Gunsan]) and YEONGCHEON ([Yeongcheon]).
 */
object LegacyServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.andong.go.kr"] = Andong.host("ANDONG", "354")
        hosts["bus.ycg.kr"] = Andong.host("YECHEON", "370")
        hosts["14.46.79.91"] = Andong.positions(listOf("ANDONG", "YECHEON"))
        hosts["bus.yangsan.go.kr"] = Yangsan.host
        hosts["its.gunsan.go.kr"] = Gunsan.host
        hosts["bis.yc.go.kr"] = Yeongcheon.host
    }

    private fun escape(text: Any?) = text?.toString().orEmpty()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun html(charset: String, body: String) = ReplacementServer.Reply(
        "<!DOCTYPE html>\n<html><head><meta charset=\"$charset\"></head>\n<body>\n$body</body></html>\n", "text/html")

    private fun name(area: AreaData, id: String) = area.stop(id)!!.name

    /** A bus's way to a stop: minutes and stops, or that it is there. */
    private fun minutes(arrival: Arrival) = arrival.seconds / 60

    /**
     * The Andong/Yecheon mobile pages (utf-8): `/m02/s02.iStationDetail.do?govCd=&stationId=` (an
     * `ul.arrive_list` item per route through the stop: number, direction, the nearest bus's
     * minutes and stops), POST `/m02/s01.iRouteDetail.do` `govCd=&routeId=` (`.station_info` times,
     * interval and ends, `.station_list` the stops in order); and the GeoJSON of a route's buses
     * (POST `/rest/api/route/bus/getDataGeoJson` `routeId=`). Unknown ids give empty lists.
     */
    object Andong {
        fun host(areaName: String, govCd: String) = ReplacementServer.Host("utf-8") { request ->
            val area = DataSet.area(areaName)
            val ours = request.parameter("govCd") == govCd
            when (request.path) {
                "/m02/s02.iStationDetail.do" -> html("utf-8", stationDetail(area, area.stop(request.parameter("stationId")).takeIf { ours }))
                "/m02/s01.iRouteDetail.do" -> html("utf-8", routeDetail(area, area.route(request.parameter("routeId")).takeIf { ours }))
                else -> null
            }
        }

        private fun stationDetail(area: AreaData, stop: Stop?): String {
            val arrivals = stop?.let { area.arrivalsAt(it) }.orEmpty().associateBy { it.route.id }
            val items = stop?.let { area.routesAt(it) }.orEmpty().joinToString("") { route ->
                val arrival = arrivals[route.id]
                val status = when {
                    arrival == null -> "<span class=\"arrive_time\">도착정보 없음</span>"
                    arrival.stopCount == 0 -> "<span class=\"arrive_time\">곧 도착</span>"
                    else -> "<span class=\"arrive_time\">${minutes(arrival)}분 후 도착</span><span class=\"arrive_prestation\">(${arrival.stopCount}정류장 전)</span>"
                }
                "<li><a href=\"#\"><span class=\"rt_info1\">${escape(route.name)}</span><span class=\"rt_info2\">${escape(name(area, route.stops.last()))} 방면</span></a>$status</li>\n"
            }
            return "<div class=\"station_name\">${escape(stop?.name)}</div>\n<ul class=\"arrive_list\">\n$items</ul>\n"
        }

        private fun routeDetail(area: AreaData, route: Route?): String {
            val stops = route?.let { area.stopsOf(it) }.orEmpty()
            val info = if (route == null) listOf("", "", "") else listOf(
                "운행시간 : ${route.firstTime} ~ ${route.lastTime}",
                "배차간격 : ${route.interval}분",
                "기점 : ${stops.first().name} , 종점 : ${stops.last().name}")
            return "<div class=\"station_info\">" + info.mapIndexed { i, text -> "<span class=\"info${i + 1}\">${escape(text)}</span>" }.joinToString("") + "</div>\n" +
                "<div class=\"station_list\"><ul>\n" + stops.joinToString("") {
                    "<li><a href=\"#\"><strong>${escape(it.name)}</strong><span>${escape(it.shortId)}</span></a><input type=\"hidden\" name=\"stationId\" value=\"${escape(it.id)}\"></li>\n"
                } + "</ul></div>\n"
        }

        /** Each bus of the route as a point at the stop where it stands. */
        fun positions(areaNames: List<String>) = ReplacementServer.Host("utf-8") { request ->
            if (request.path != "/rest/api/route/bus/getDataGeoJson") return@Host null
            val found = areaNames.map { DataSet.area(it) }.firstNotNullOfOrNull { area -> area.route(request.parameter("routeId"))?.let { area to it } }
            val features = JsonArray()
            found?.let { (area, route) ->
                route.buses.forEach { bus ->
                    val stop = area.stop(route.stops[bus.at])!!
                    features.add(JsonObject().apply {
                        addProperty("type", "Feature")
                        add("geometry", JsonObject().apply {
                            addProperty("type", "Point")
                            add("coordinates", JsonArray().apply { add(stop.longitude); add(stop.latitude) })
                        })
                        add("properties", JsonObject().apply {
                            addProperty("routeId", route.id)
                            addProperty("plateNo", bus.number)
                            addProperty("stationId", stop.id)
                            addProperty("lowPlateYn", if (bus.lowFloor) "Y" else "N")
                        })
                    })
                }
            }
            ReplacementServer.Reply(JsonObject().apply { addProperty("type", "FeatureCollection"); add("features", features) }.toString())
        }
    }

    /**
     * bus.yangsan.go.kr (euc-kr): `station_list.php?schType=station_info&keyword1={stop}` (XML, a
     * `result2` per route through the stop with its nearest bus), `line_list.php?schType=line_info&
     * keyword1={route}` (XML: `result1` ends, `result2` company, `result3` stops) and POST
     * `map2.php` `lineID=` (the route map: rows of 5 stops, every 2nd row drawn right to left, a bus
     * drawn in the item of the stop where it stands). Unknown ids give no elements.
     */
    object Yangsan {
        private const val ROW = 5
        private val kinds = listOf("", "일반", "좌석", "심야", "급행")

        val host = ReplacementServer.Host("euc-kr") { request ->
            val area = DataSet.area("YANGSAN")
            val keyword = request.parameter("keyword1")
            when (request.path) {
                "/yangsan_2016/bus_map/ajax/station_list.php" -> xml(stationInfo(area, area.stop(keyword)))
                "/yangsan_2016/bus_map/ajax/line_list.php" -> xml(lineInfo(area, area.route(keyword)))
                "/yangsan_2016/bus_map/map2.php" -> html("euc-kr", map(area, area.route(request.parameter("lineID"))))
                else -> null
            }
        }

        private fun xml(items: String) =
            ReplacementServer.Reply("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n<data>\n$items</data>\n", "text/xml")

        private fun element(name: String, vararg attributes: Pair<String, Any?>) =
            "<$name " + attributes.joinToString(" ") { "${it.first}=\"${escape(it.second)}\"" } + " />\n"

        private fun stationInfo(area: AreaData, stop: Stop?): String {
            val arrivals = stop?.let { area.arrivalsAt(it) }.orEmpty().associateBy { it.route.id }
            return stop?.let { area.routesAt(it) }.orEmpty().joinToString("") { route ->
                val arrival = arrivals[route.id]
                element("result2",
                    "sLIneID" to route.id,
                    "sLineNM" to route.name,
                    "bus_no" to arrival?.bus?.number,
                    "name_k" to arrival?.let { name(area, route.stops[it.bus.at]) },
                    "time" to arrival?.let { minutes(it) },
                    "DIFF_STOP" to arrival?.stopCount,
                    "LOW_BUS" to arrival?.let { if (it.bus.lowFloor) 1 else 0 },
                    "LINE_GUBUN" to kinds.indexOf(route.type).takeIf { it >= 0 })
            }
        }

        private fun lineInfo(area: AreaData, route: Route?): String {
            route ?: return ""
            return element("result1", "sLineNM" to route.name, "sStop" to name(area, route.stops.first()), "eStop" to name(area, route.stops.last()),
                "fTime" to route.firstTime, "lTime" to route.lastTime, "interval" to route.interval) +
                element("result2", "cmpNm" to route.company, "tel" to route.phone, "addr" to "") +
                area.stopsOf(route).joinToString("") { element("result3", "bID" to it.id, "bName" to it.name, "sGpsX" to it.longitude, "sGpsY" to it.latitude) }
        }

        private fun map(area: AreaData, route: Route?): String {
            val items = route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
                val bus = route!!.buses.firstOrNull { it.at == index }?.let {
                    "<dt><img src='images/bus_map/ic_bus${if (it.lowFloor) 1 else 0}_on.png' alt=''><span class='bus_no'>${escape(it.number)}</span></dt>"
                }.orEmpty()
                "<dl>$bus<dd><a href=\"javascript:fnStopArrive('${escape(stop.id)}')\">${escape(stop.name)}</a></dd></dl>"
            }
            return items.chunked(ROW).mapIndexed { row, line ->
                "<div class=\"bus_line\">" + (if (row % 2 != 0) line.reversed() else line).joinToString("\n") + "</div>\n"
            }.joinToString("")
        }
    }

    /**
     * its.gunsan.go.kr (euc-kr): `BusStop.do?oper=arr&stopId=` (each route through the stop: its
     * number in a `stopNum` element, then the nearest bus's minutes and stops as text) and
     * `BusLine.do?oper=line&routeId=` (a `lineInfo` table of title/value cells, then the
     * `lineLocation` table: a row per stop, `busNum` where a bus stands). Unknown ids give empty
     * tables.
     */
    object Gunsan {
        val host = ReplacementServer.Host("euc-kr") { request ->
            val area = DataSet.area("GUNSAN")
            when (request.path to request.parameter("oper")) {
                "/BusStop.do" to "arr" -> html("euc-kr", arrivals(area, area.stop(request.parameter("stopId"))))
                "/BusLine.do" to "line" -> html("euc-kr", line(area, area.route(request.parameter("routeId"))))
                else -> null
            }
        }

        private fun arrivals(area: AreaData, stop: Stop?): String {
            val arrivals = stop?.let { area.arrivalsAt(it) }.orEmpty().associateBy { it.route.id }
            return "<ul class=\"arrList\">\n" + stop?.let { area.routesAt(it) }.orEmpty().joinToString("") { route ->
                val arrival = arrivals[route.id]
                val text = when {
                    arrival == null -> "도착정보 없음"
                    arrival.stopCount == 0 -> "곧 도착"
                    else -> "${minutes(arrival)}분 후 도착 (${arrival.stopCount}정류장 전)"
                }
                "<li><p><strong class=\"stopNum\">${escape(route.name)}번</strong>$text</p></li>\n"
            } + "</ul>\n"
        }

        private fun line(area: AreaData, route: Route?): String {
            val stops = route?.let { area.stopsOf(it) }.orEmpty()
            val info = if (route == null) emptyList() else listOf(
                "노선번호" to route.name,
                "기점/종점" to "${stops.first().name} ~ ${stops.last().name}",
                "운행시간" to "${route.firstTime} ~ ${route.lastTime}",
                "배차간격" to "${route.interval}분",
                "운수회사" to "${route.company} (${route.phone})")
            return "<table class=\"lineInfo\">\n" + info.joinToString("") { "<tr><td class=\"tit\">${escape(it.first)}</td><td>${escape(it.second)}</td></tr>\n" } + "</table>\n" +
                "<table class=\"lineLocation\">\n" + stops.mapIndexed { index, stop ->
                    val bus = route!!.buses.firstOrNull { it.at == index }?.let { "<td class=\"busNum\"><span class=\"bus\">${escape(it.number)}</span></td>" } ?: "<td></td>"
                    "<tr><th><strong>${index + 1}</strong>${escape(stop.name)}</th>$bus</tr>\n"
                }.joinToString("") + "</table>\n"
        }
    }

    /**
     * bis.yc.go.kr (https, utf-8, JSON `searchList`, ids as numbers): `getRoutePerBstopAjax.do?bstopId=`
     * (routes through the stop; the data set's type "run(kind)" split in two),
     * `getArriveBusPerBstopAjax.do?bstopId=` (the nearest bus of each route) and
     * `getBstopListPerRouteAjax.do?routeId=` (stops in order, CARREG_INFO where a bus stands).
     */
    object Yeongcheon {
        val host = ReplacementServer.Host("utf-8") { request ->
            val area = DataSet.area("YEONGCHEON")
            val stop = area.stop(request.parameter("bstopId"))
            val items = when (request.path) {
                "/getRoutePerBstopAjax.do" -> stop?.let { area.routesAt(it) }.orEmpty().map { route ->
                    JsonObject().apply {
                        addProperty("ROUTE_ID", route.id.toLong())
                        addProperty("SUB_ROUTE_NM", route.name)
                        addProperty("START_NM", name(area, route.stops.first()))
                        addProperty("END_NM", name(area, route.stops.last()))
                        addProperty("RUN_TYPE_NM", route.type.substringBefore("("))
                        addProperty("ROUTE_TYPE_NM", route.type.substringAfter("(", "").removeSuffix(")"))
                    }
                }
                "/getArriveBusPerBstopAjax.do" -> stop?.let { area.arrivalsAt(it) }.orEmpty().map { arrival ->
                    JsonObject().apply {
                        addProperty("ROUTE_ID", arrival.route.id.toLong())
                        addProperty("REMAIN_MI_VW", if (arrival.stopCount == 0) "곧 도착" else "${minutes(arrival)}분")
                        addProperty("REMAIN_BSTOP_CNT_VW", if (arrival.stopCount == 0) "" else "${arrival.stopCount}정류장 전")
                    }
                }
                "/getBstopListPerRouteAjax.do" -> area.route(request.parameter("routeId"))?.let { route ->
                    area.stopsOf(route).mapIndexed { index, it ->
                        JsonObject().apply {
                            addProperty("NODE_ID", it.id.toLong())
                            addProperty("SBSTOP_ID", it.shortId)
                            addProperty("BSTOP_NM", it.name)
                            route.buses.firstOrNull { bus -> bus.at == index }?.let { bus -> addProperty("CARREG_INFO", bus.number) }
                                ?: add("CARREG_INFO", JsonNull.INSTANCE)
                        }
                    }
                }.orEmpty()
                else -> return@Host null
            }
            ReplacementServer.Reply(JsonObject().apply { add("searchList", JsonArray().apply { items.forEach { add(it) } }) }.toString())
        }
    }
}
