// Part of the replacement for the bus information servers (see ReplacementServer): BusInfo's hosts.
package replacement

import com.google.gson.Gson

/**
 * One "bus-info" software on its.gongju.go.kr (GONGJU) and its.gwangyang.go.kr (GWANGYANG): GETs
 * under /bus-info/, answered with {"data": {"result": [...]}} from its area of the data set (ids
 * are numbers, serviceId, times and arrival texts are strings).
 * - bus-stop-route-list?stopId=: the routes at the stop, with the nearest bus's arrival
 *   (provideCode 0 = real time, provideType minutes or "잠시 후 도착", rstop "N전", lastStopName
 *   where the bus stands; "도착정보 없음" when no bus is on its way)
 * - bus-route-detail-list?routeId=: the route's stops in order
 * - bus-location-list?routeId=: one entry per bus (stopId, plateNo)
 * - bus-stop-list, bus-route-list: every stop and route
 * Routes carry startTime/endTime ("HH:MM"), allocTime (minutes) and tallocTime (runs a day).
 * Unknown ids give an empty result.
 */
object BusInfoServer {
    private const val PREFIX = "/bus-info/"

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["its.gongju.go.kr"] = host("GONGJU")
        hosts["its.gwangyang.go.kr"] = host("GWANGYANG")
    }

    private fun host(areaName: String) = ReplacementServer.Host("utf-8") { request ->
        if (!request.path.startsWith(PREFIX)) return@Host null
        val area = DataSet.area(areaName)
        val stop = area.stops.firstOrNull { it.id == request.parameter("stopId") }
        val route = area.route(request.parameter("routeId"))
        val result: List<Map<String, Any?>> = when (request.path.removePrefix(PREFIX)) {
            "bus-stop-route-list" -> if (stop == null) emptyList() else area.routesAt(stop).map { route ->
                val arrival = area.arrivalsAt(stop).firstOrNull { it.route === route }
                routeItem(area, route) + if (arrival == null) {
                    mapOf("provideCode" to 0, "provideType" to "도착정보 없음")
                } else mapOf(
                    "provideCode" to 0,
                    "provideType" to if (arrival.stopCount == 0) "잠시 후 도착" else "${arrival.seconds / 60}",
                    "rstop" to if (arrival.stopCount == 0) null else "${arrival.stopCount}전",
                    "lastStopName" to area.stop(route.stops[arrival.bus.at])!!.name
                )
            }
            "bus-route-detail-list" -> route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, stop -> stopItem(stop) + ("stopOrd" to index + 1) }
            "bus-location-list" -> route?.buses.orEmpty().map { bus ->
                mapOf(
                    "routeId" to route!!.id.toInt(),
                    "stopId" to route.stops[bus.at].toInt(),
                    "plateNo" to bus.number,
                    "lowPlate" to if (bus.lowFloor) "Y" else "N"
                )
            }
            "bus-stop-list" -> area.stops.map { stopItem(it) }
            "bus-route-list" -> area.routes.map { routeItem(area, it) }
            else -> return@Host null
        }
        ReplacementServer.Reply(Gson().toJson(mapOf("data" to mapOf("result" to result))))
    }

    private fun stopItem(stop: Stop): Map<String, Any?> = mapOf(
        "stopId" to stop.id.toInt(),
        "serviceId" to stop.shortId,
        "stopName" to stop.name,
        "lat" to stop.latitude,
        "lng" to stop.longitude
    )

    private fun routeItem(area: AreaData, route: Route): Map<String, Any?> {
        val first = area.stop(route.stops.first())!!.name
        val last = area.stop(route.stops.last())!!.name
        fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
        val runs = (minutes(route.lastTime) - minutes(route.firstTime)) / route.interval + 1
        return mapOf(
            "routeId" to route.id.toInt(),
            "routeNm" to route.name,
            "stStopName" to first,
            "edStopName" to last,
            "routeExplain" to "${route.name} $first~$last",
            "routeDirection" to if (route.stops.first() == route.stops.last()) "3" else null,
            "startTime" to route.firstTime,
            "endTime" to route.lastTime,
            "allocTime" to route.interval.toString(),
            "tallocTime" to "평일: ${runs}회,주말: ${runs}회",
            "companyNm" to route.company,
            "telNo" to route.phone
        )
    }
}
