// Part of the replacement for the bus information servers (see ReplacementServer): Jeonju's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * www.jeonjuits.go.kr: form posts (locale=ko-kr) under /bis/ answered with JSON objects of upper-case
 * keys, computed from the JEONJU block of the data set (a route's type there is 본선 or 분선).
 */
object JeonjuServer {
    private val area get() = DataSet.area("JEONJU")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["www.jeonjuits.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            val p = request::parameter
            when (request.path) {
                "/bis/selectArrivalInfo.do" -> arrivals(p("nodeId"))
                "/bis/selectRealtimeBuspoInfo.do" -> positions(p("routeId"))
                "/bis/selectGrpRouteList.do" -> reply("resultList" to array(withLow(area.routes, p("brt_low"))
                    .map { it.name }.distinct().map { json("BRT_NO" to it) }))
                "/bis/selectBisRouteSubList.do" -> reply("resultList" to array(withLow(area.routes, p("brt_low"))
                    .filter { it.name == p("brt_no") }.map { subRoute(it) }))
                "/bis/selectBisBustopList.do" -> reply("resultList" to array(area.stops
                    .filter { it.name.contains(p("keyword").orEmpty()) }.map { stop(it) }))
                else -> null
            }
        }
    }

    /** brt_low 1 lists the routes that run low-floor buses, 0 all routes. */
    private fun withLow(routes: List<Route>, low: String?) = if (low == "1") routes.filter { r -> r.buses.any { it.lowFloor } } else routes

    private fun routeKeys(route: Route) = arrayOf(
        "BRT_STDID" to route.id,
        "BRT_NO" to route.name,
        "BRT_SNAME" to area.stop(route.stops.first())!!.name,
        "BRT_ENAME" to area.stop(route.stops.last())!!.name,
        "BRT_SUBID" to if (route.type == "본선") "0" else "1"
    )

    private fun subRoute(route: Route) = json(*routeKeys(route),
        "BRT_FIRSTTIME" to route.firstTime.replace(":", ""),
        "BRT_LASTTIME" to route.lastTime.replace(":", ""),
        "BRT_MININTERVAL" to route.interval.toString(),
        "BRT_MAXINTERVAL" to route.interval.toString())

    /** Direction of a stop: the next stops of the routes through it, the way the site writes it. */
    private fun stop(stop: Stop) = json(
        "STOP_ID" to stop.id,
        "SERVICE_ID" to stop.shortId,
        "STOP_NAME" to stop.name,
        "TO_STOPNAME" to area.routesAt(stop).mapNotNull { r -> r.stops.getOrNull(r.stops.indexOf(stop.id) + 1) }
            .distinct().joinToString("，") { area.stop(it)!!.name },
        "LNG" to stop.longitude,
        "LAT" to stop.latitude)

    /** The routes through the stop and the nearest bus of each (R_TIME in minutes). */
    private fun arrivals(stopID: String?): ReplacementServer.Reply {
        val stop = area.stop(stopID)
        return reply(
            "viaRouteList" to array(stop?.let { area.routesAt(it) }.orEmpty().map { json(*routeKeys(it)) }),
            "arrivalList" to array(stop?.let { area.arrivalsAt(it) }.orEmpty().map {
                json("BRT_STDID" to it.route.id, "BRT_NO" to it.route.name,
                    "R_TIME" to it.seconds / 60, "R_STOP" to it.stopCount,
                    "BUS_LOW" to if (it.bus.lowFloor) "1" else "0",
                    "VIA_STOPNAME" to area.stop(it.route.stops[it.bus.at])!!.name,
                    "BRT_VIANAME" to area.stop(it.route.stops.last())!!.name + " 방면",
                    "BID_NO" to it.bus.number)
            }))
    }

    /** The route's stops (STOP_ORD from 1) and its buses at the STOP_ORD of the stop they last passed. */
    private fun positions(routeID: String?): ReplacementServer.Reply {
        val route = area.route(routeID)
        return reply(
            "viaStopList" to array(route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
                json("STOP_ID" to stop.id, "SERVICE_ID" to stop.shortId, "STOP_NAME" to stop.name,
                    "LNG" to stop.longitude, "LAT" to stop.latitude, "STOP_ORD" to index + 1)
            }),
            "busPosList" to array(route?.buses.orEmpty().map {
                json("LATEST_STOP_ORD" to it.at + 1, "LOW_FLAG" to if (it.lowFloor) "1" else "0", "PLATE_NO" to it.number)
            }))
    }

    // JSON helpers, shared with PohangServer: numbers stay numbers, everything else is text.
    fun json(vararg values: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in values) when (value) {
            is Number -> addProperty(key, value)
            is JsonObject -> add(key, value)
            is JsonArray -> add(key, value)
            else -> addProperty(key, value?.toString())
        }
    }

    fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    fun reply(vararg values: Pair<String, Any?>) = ReplacementServer.Reply(json(*values).toString())
}
