// Part of the replacement for the bus information servers (see ReplacementServer): the INQ family's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The INQ bus information software and its look-alikes: form posts answered with JSON objects whose
 * values are all strings, computed from the area's block of the data set.
 * - bis.sc.go.kr: SUNCHEON under /internet/inq, BOSEONG under /inq (each with the mobile /m variant)
 * - bis.shinan.go.kr: SHINAN under /sa/bis
 * - bus.asan.go.kr: ASAN under /mobile/traffic (no .do), whose route detail carries the route's
 *   information in one entry without stop_id
 * - bis.sejong.go.kr: SEJONG under /mobile/traffic and /web/traffic
 */
object InqServer {
    /** One installation: its area, and the key its route entries carry the route's type under. */
    private class Site(val area: String, val typeKey: String, val routeInfoEntry: Boolean = false) {
        val data get() = DataSet.area(area)
    }

    private val suncheon = Site("SUNCHEON", "route_direction")
    private val boseong = Site("BOSEONG", "route_direction")
    private val shinan = Site("SHINAN", "route_direction")
    private val asan = Site("ASAN", "route_type", routeInfoEntry = true)
    private val sejong = Site("SEJONG", "route_type")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bis.sc.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when {
                request.path.startsWith("/internet/inq/") -> answer(suncheon, request.path.removePrefix("/internet/inq"), request)
                request.path.startsWith("/inq/") -> answer(boseong, request.path.removePrefix("/inq"), request)
                else -> null
            }
        }
        hosts["bis.shinan.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            if (request.path.startsWith("/sa/bis/")) answer(shinan, request.path.removePrefix("/sa/bis"), request) else null
        }
        hosts["bus.asan.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            if (request.path.startsWith("/mobile/traffic/")) answer(asan, request.path.removePrefix("/mobile/traffic") + ".do", request) else null
        }
        hosts["bis.sejong.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when {
                request.path.startsWith("/mobile/traffic/") -> answer(sejong, request.path.removePrefix("/mobile/traffic"), request)
                request.path.startsWith("/web/traffic/") -> answer(sejong, request.path.removePrefix("/web/traffic"), request)
                else -> null
            }
        }
    }

    /** [path] is what follows the site's prefix, the mobile "/m" included. */
    private fun answer(site: Site, path: String, request: ReplacementServer.Request): ReplacementServer.Reply? =
        when (path.removePrefix("/m")) {
            "/searchBusStopRoute.do" -> reply("busStopRouteList" to stopRoutes(site, request.parameter("busStopId")))
            "/searchBusRouteDetail.do" -> reply("busRouteDetailList" to routeDetail(site, request.parameter("busRouteId")))
            "/searchBusRealLocationDetail.do" -> reply("busRealLocList" to locations(site, request.parameter("busRouteId")))
            "/searchBusRoute.do" -> {
                val word = request.parameter("busRoute").orEmpty()
                val routes = site.data.routes.filter { word in it.name }
                // busRouteList: one entry per route name; busRouteDetailList: every route (direction)
                reply("busRouteList" to array(routes.distinctBy { it.name }.map { routeEntry(site, it) }),
                    "busRouteDetailList" to array(routes.map { routeEntry(site, it) }))
            }
            "/searchBusRouteList2.do" -> {
                val name = request.parameter("busRouteName")
                reply("busRouteVoList2" to array(site.data.routes.filter { it.name == name }.map { routeEntry(site, it) }))
            }
            "/searchBusStop.do" -> {
                val word = request.parameter("busStop").orEmpty()
                reply("busStopList" to array(site.data.stops.filter { word in it.name }.map { stopEntry(it) }))
            }
            else -> null
        }

    private fun reply(vararg lists: Pair<String, JsonArray>) =
        ReplacementServer.Reply(JsonObject().apply { lists.forEach { (key, list) -> add(key, list) } }.toString())

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun item(vararg values: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in values) addProperty(key, value?.toString())
    }

    private fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()

    private fun time(minutes: Int) = "%02d:%02d".format(minutes / 60 % 24, minutes % 60)

    /** Runs a day: from the first to the last departure, one every interval. */
    private fun runs(route: Route) = (minutes(route.lastTime) - minutes(route.firstTime)) / route.interval + 1

    /** What the route list entries share: the route, its ends, its type and its timetable. */
    private fun routeEntry(site: Site, route: Route): JsonObject {
        val stops = site.data.stopsOf(route)
        return item(
            "route_id" to route.id,
            "route_name" to route.name,
            "st_stop_name" to stops.first().name,
            "ed_stop_name" to stops.last().name,
            site.typeKey to route.type,
            "route_explain" to "${stops.first().name}→${stops.last().name}",
            "start_time" to route.firstTime,
            "end_time" to route.lastTime,
            "alloc_time" to "${runs(route)}회",
            "oper_cnt" to runs(route).toString()
        )
    }

    private fun stopEntry(stop: Stop) = item(
        "stop_id" to stop.id,
        "service_id" to stop.shortId,
        "stop_name" to stop.name,
        "lat" to stop.latitude,
        "lng" to stop.longitude
    )

    /**
     * Every route through the stop with the nearest bus that has not passed it: the time as
     * "약 N분 후" ("잠시 후 도착" when it stands there), the stops left as "N구간전", the stop it
     * stands at; "정보없음" when no bus comes.
     */
    private fun stopRoutes(site: Site, stopID: String?): JsonArray {
        val stop = site.data.stop(stopID) ?: return JsonArray()
        val arrivals = site.data.arrivalsAt(stop).associateBy { it.route.id }
        return array(site.data.routesAt(stop).map { route ->
            val arrival = arrivals[route.id]
            routeEntry(site, route).apply {
                addProperty("provide_type", when {
                    arrival == null -> "정보없음"
                    arrival.stopCount == 0 -> "잠시 후 도착"
                    else -> "약 ${arrival.seconds / 60}분 후"
                })
                addProperty("rstop", arrival?.let { "${it.stopCount}구간전" }.orEmpty())
                addProperty("last_stop_name", arrival?.let { site.data.stop(route.stops[it.bus.at])!!.name }.orEmpty())
                addProperty("low_flag", if (arrival?.bus?.lowFloor == true) "1" else "0")
            }
        })
    }

    /** The route's stops in order; on Asan's host also the entry (no stop_id) with the route's information. */
    private fun routeDetail(site: Site, routeID: String?): JsonArray {
        val route = site.data.route(routeID) ?: return JsonArray()
        val stops = site.data.stopsOf(route)
        val list = stops.mapIndexed { index, stop ->
            stopEntry(stop).apply { addProperty("route_id", route.id); addProperty("stop_seq", (index + 1).toString()) }
        }
        if (!site.routeInfoEntry) return array(list)
        // the first bus from the ending point leaves when the first one from the starting point arrives there
        val travel = (stops.size - 1) * DataSet.SECONDS_PER_STOP / 60
        val info = item(
            "route_id" to route.id,
            "route_name" to route.name,
            "st_stop_name" to stops.first().name,
            "ed_stop_name" to stops.last().name,
            "start_time" to route.firstTime,
            "end_time" to route.lastTime,
            "start_time_1" to time(minutes(route.firstTime) + travel),
            "end_time_1" to time(minutes(route.lastTime) + travel),
            "alloc_time" to "${runs(route)}회",
            "alloc_time_1" to "${runs(route)}회",
            "alloc_interval" to route.interval.toString(),
            "company_name" to route.company,
            "telno" to route.phone,
            "substance" to ""
        )
        return array(list + info)
    }

    /** One entry per bus of the route: the stop it stands at and its plate. */
    private fun locations(site: Site, routeID: String?): JsonArray {
        val route = site.data.route(routeID) ?: return JsonArray()
        return array(route.buses.map { bus ->
            item(
                "route_id" to route.id,
                "stop_id" to route.stops[bus.at],
                "stop_name" to site.data.stop(route.stops[bus.at])!!.name,
                "plate_no" to bus.number,
                "low_flag" to if (bus.lowFloor) "1" else "0"
            )
        })
    }
}
