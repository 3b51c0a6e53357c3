// Part of the replacement for the bus information servers (see ReplacementServer): Gwangju's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * One "busmap" software on three hosts, each answering from its own area of the data set with
 * JSON objects (ids and counts are numbers, names and times are text):
 * - bus.gwangju.go.kr (GWANGJU): `/busmap/{lineSearchList, lineStationArriveInfoList,
 *   busLocationList, lineDetail}Temp2`;
 * - bis.hampyeong.go.kr (HAMPYEONG): the same paths without `Temp2`, and `lineStationList`; its
 *   LINE_NAME carries a "[kind] " tag and "(start.end)";
 * - bis.naju.go.kr (NAJU): `/daummap/lineStationArriveInfoListTemp2` (routes in "line", arrivals
 *   in "list") and `/busmap/{lineStationList, busLocationList, lineView}`.
 * Stops are asked for by BUSSTOP_ID, routes by LINE_ID (query or form); unknown ones give empty
 * lists (or a null "detail").
 */
object GwangjuServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        val gwangju = Busmap("GWANGJU") { route, _ -> route.name }
        hosts["bus.gwangju.go.kr"] = gwangju.host(mapOf(
            "/busmap/lineSearchListTemp2" to gwangju::lines,
            "/busmap/lineStationArriveInfoListTemp2" to gwangju::arrivals,
            "/busmap/busLocationListTemp2" to gwangju::locations,
            "/busmap/lineDetailTemp2" to gwangju::detail
        ))
        val hampyeong = Busmap("HAMPYEONG") { route, area ->
            val stops = area.stopsOf(route)
            val kind = if (route.stops.first() == route.stops.last()) "순환형" else "직선형"
            "[$kind] ${route.name}(${stops.first().name}.${stops.last().name})"
        }
        hosts["bis.hampyeong.go.kr"] = hampyeong.host(mapOf(
            "/busmap/lineSearchList" to hampyeong::lines,
            "/busmap/lineStationArriveInfoList" to hampyeong::arrivals,
            "/busmap/busLocationList" to hampyeong::locations,
            "/busmap/lineStationList" to hampyeong::stations,
            "/busmap/lineDetail" to hampyeong::detail
        ))
        val naju = Busmap("NAJU") { route, _ -> route.name }
        hosts["bis.naju.go.kr"] = naju.host(mapOf(
            "/daummap/lineStationArriveInfoListTemp2" to naju::arrivals,
            "/busmap/lineStationList" to naju::stations,
            "/busmap/busLocationList" to naju::locations,
            "/busmap/lineView" to naju::view
        ))
    }

    /** The software's replies for one area; [lineName] is how that host writes LINE_NAME. */
    class Busmap(private val areaName: String, private val lineName: (Route, AreaData) -> String) {
        private val area get() = DataSet.area(areaName)

        fun host(paths: Map<String, (ReplacementServer.Request) -> JsonObject>) = ReplacementServer.Host("utf-8") { request ->
            paths[request.path]?.let { ReplacementServer.Reply(it(request).toString()) }
        }

        private fun stopOf(request: ReplacementServer.Request) = area.stop(request.parameter("BUSSTOP_ID"))
        private fun routeOf(request: ReplacementServer.Request) = area.route(request.parameter("LINE_ID"))

        /** The routes through BUSSTOP_ID, or every route when none is asked for. */
        fun lines(request: ReplacementServer.Request): JsonObject {
            val id = request.parameter("BUSSTOP_ID")
            val routes = if (id.isNullOrEmpty()) area.routes else stopOf(request)?.let { area.routesAt(it) }.orEmpty()
            return obj("list" to array(routes.map { line(it) }))
        }

        /** The nearest bus of each route coming to the stop ("list"), and the stop's routes ("line"). */
        fun arrivals(request: ReplacementServer.Request): JsonObject {
            val stop = stopOf(request) ?: return obj("line" to JsonArray(), "list" to JsonArray())
            return obj(
                "line" to array(area.routesAt(stop).map { line(it) }),
                "list" to array(area.arrivalsAt(stop).map { arrival ->
                    line(arrival.route).apply {
                        add("ARRIVE_FLAG", if (arrival.stopCount == 0) 1 else 0)
                        add("REMAIN_MIN", arrival.seconds / 60)
                        add("REMAIN_STOP", arrival.stopCount)
                        add("BUSSTOP_NAME", area.stop(arrival.route.stops[arrival.bus.at])!!.name)
                        add("LOW_BUS", if (arrival.bus.lowFloor) 1 else 0)
                        add("CARNO", arrival.bus.number)
                        add("BUS_ID", arrival.bus.number)
                        add("FIRST_LAST_BUS", 0)
                    }
                })
            )
        }

        /** The route's stops in order; a stop where a bus stands carries its plate (CARNO, BUS_ID). */
        fun locations(request: ReplacementServer.Request): JsonObject {
            val route = routeOf(request) ?: return obj("list" to JsonArray())
            return obj("list" to array(area.stopsOf(route).mapIndexed { index, stop ->
                val bus = route.buses.firstOrNull { it.at == index }
                station(stop, index).apply {
                    // Hampyeong's host writes the latitude as LONGITUDE and the longitude as LATITUDE.
                    if (areaName == "HAMPYEONG") { add("LONGITUDE", stop.latitude); add("LATITUDE", stop.longitude) }
                    add("CARNO", bus?.number)
                    add("BUS_ID", bus?.number)
                    add("CURR_STATUS", if (bus == null) 0 else 3)
                    add("CARDY", bus?.let { if (it.lowFloor) "1" else "0" })
                    add("LOW_BUS", bus?.let { if (it.lowFloor) 1 else 0 })
                }
            }))
        }

        /** The route's stops in order. */
        fun stations(request: ReplacementServer.Request): JsonObject {
            val route = routeOf(request) ?: return obj("list" to JsonArray())
            return obj("list" to array(area.stopsOf(route).mapIndexed { index, stop -> station(stop, index) }))
        }

        /** Running time (2 minutes a stop), interval, first and last times, company. */
        fun detail(request: ReplacementServer.Request): JsonObject {
            val route = routeOf(request) ?: return obj("detail" to JsonNull.INSTANCE)
            return obj("detail" to line(route).apply {
                add("RUN_TIME", "약${(route.stops.size - 1) * DataSet.SECONDS_PER_STOP / 60}분")
                add("RUN_INTERVAL", "${route.interval}-${route.interval}분")
                add("FIRST_RUN_TIME", route.firstTime)
                add("LAST_RUN_TIME", route.lastTime)
                add("COMP_NAME", "${route.company} <br />")
                add("TEL_NO", route.phone)
            })
        }

        /** Naju's route view: first and last times and the interval range, in a one-item list. */
        fun view(request: ReplacementServer.Request): JsonObject {
            val route = routeOf(request) ?: return obj("list" to JsonArray())
            return obj("list" to array(listOf(line(route).apply {
                add("FIRST_TIME", route.firstTime)
                add("LAST_TIME", route.lastTime)
                add("MIN_INTERVAL", route.interval.toString())
                add("MAX_INTERVAL", route.interval.toString())
            })))
        }

        private fun line(route: Route): JsonObject {
            val stops = area.stopsOf(route)
            return obj(
                "LINE_ID" to route.id.toLong(),
                "LINE_NAME" to lineName(route, area),
                "LINE_KIND" to (route.type.toIntOrNull() ?: route.type),
                "DIR_START" to stops.first().name,
                "DIR_END" to stops.last().name,
                "DIR_DOWN_NAME" to stops.first().name,
                "DIR_UP_NAME" to stops.last().name,
                "DIR_PASS" to stops.drop(1).dropLast(1).joinToString(",") { it.name }
            )
        }

        private fun station(stop: Stop, index: Int) = obj(
            "BUSSTOP_ID" to stop.id.toLong(),
            "ARS_ID" to stop.shortId.toLong(),
            "BUSSTOP_NAME" to stop.name,
            "LONGITUDE" to stop.longitude,
            "LATITUDE" to stop.latitude,
            "ODOO" to index + 1
        )
    }

    private fun JsonObject.add(key: String, value: Any?) = when (value) {
        null -> add(key, JsonNull.INSTANCE)
        is Number -> addProperty(key, value)
        is com.google.gson.JsonElement -> add(key, value)
        else -> addProperty(key, value.toString())
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { for ((key, value) in pairs) add(key, value) }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }
}
