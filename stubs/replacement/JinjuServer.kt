// Part of the replacement for the bus information servers (see ReplacementServer): Jinju's hosts.
package replacement

import com.google.gson.Gson

/**
 * bis.jinju.go.kr: JSON for a stop's arrivals (stops known by their service id), a route's stops,
 * bus positions and times, and the route search.
 */
object JinjuServer {
    private val gson = Gson()

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bis.jinju.go.kr"] = ReplacementServer.Host { request ->
            val area = DataSet.area("JINJU")
            when (request.path) {
                "/MainBusArrivalListAjax.do" -> json(arrivals(area, area.stop(request.parameter("stop_id"))))
                "/MainBusRouteListAjax.do" -> json(routeDetail(area, area.route(request.parameter("brt_id"))))
                "/MainBusGroupRouteListAjax.do" -> json(mapOf("rows" to routeList(area, request.parameter("busNo").orEmpty(), request.parameter("busType"))))
                else -> null
            }
        }
    }

    private fun json(value: Any) = ReplacementServer.Reply(gson.toJson(value))

    private fun low(bus: Bus) = if (bus.lowFloor) "1" else "0"

    /** The routes through a stop and the nearest bus of each on its way, in the server's nesting. */
    private fun arrivals(area: AreaData, stop: Stop?): Map<String, Any> {
        val routes = stop?.let { area.routesAt(it) }.orEmpty().map { mapOf("brt_id" to it.id.toLong(), "brt_no" to it.name, "brt_type" to it.type) }
        val current = stop?.let { area.arrivalsAt(it) }.orEmpty().map {
            mapOf("routeId" to it.route.id, "lineNo" to it.route.name, "busNo" to it.bus.number,
                "remainStopCnt" to it.stopCount.toString(), "remainTime" to it.seconds.toString(), "lowType" to low(it.bus),
                "stopName" to area.stop(it.route.stops[it.bus.at])!!.name)
        }
        val info = mapOf("BusListInfo" to mapOf("list" to routes), "CurrentAllBusArrivalInfo" to mapOf("list" to current))
        val header = mapOf("resultCode" to "0", "resultMsg" to if (stop == null) "NO DATA" else "OK")
        return mapOf("AllBusArrivalInfoResult" to mapOf("AllBusArrivalInfo" to mapOf("MsgHeader" to header, "MsgBody" to mapOf("BUSINFO" to info))))
    }

    /** A route's stops ("rows"), its buses by stop service id ("location") and its times ("time"). */
    private fun routeDetail(area: AreaData, route: Route?): Map<String, Any> {
        route ?: return mapOf("rows" to emptyList<Any>(), "location" to emptyList<Any>(), "time" to emptyList<Any>())
        val stops = area.stopsOf(route)
        val rows = stops.mapIndexed { index, stop ->
            mapOf("brt_id" to route.id, "bnode_id" to stop.id, "stop_service_id" to stop.shortId, "stop_name" to stop.name,
                "stop_remark" to (stop.direction ?: stops.getOrNull(index + 1)?.let { "${it.name} 방면" } ?: "종점"),
                "stop_x" to stop.longitude.toString(), "stop_y" to stop.latitude.toString(), "bnode_seq" to (index + 1).toString())
        }
        val location = route.buses.map { mapOf("Stop_ID" to stops[it.at].shortId, "Bus_NO" to it.number, "Low_TYPE" to low(it), "time" to "0") }
        val time = listOf(mapOf("brt_first_time" to route.firstTime, "brt_last_time" to route.lastTime,
            "brt_interval_time" to route.interval.toString(), "company" to route.company, "tel" to route.phone))
        return mapOf("rows" to rows, "location" to location, "time" to time)
    }

    /** Routes whose number holds [busNo] (of [busType], when given), with their ends and the stops between. */
    private fun routeList(area: AreaData, busNo: String, busType: String?): List<Map<String, Any>> =
        area.routes.filter { busNo in it.name && (busType.isNullOrEmpty() || it.type == busType) }.map { route ->
            val stops = area.stopsOf(route)
            mapOf("brt_id" to route.id, "brt_no" to route.name, "brt_type" to route.type, "stop_st_name" to stops.first().name,
                "stop_ed_name" to stops.last().name, "brt_remark" to stops.drop(1).dropLast(1).joinToString(", ") { it.name })
        }
}
