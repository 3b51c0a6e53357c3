// Part of the replacement for the bus information servers (see ReplacementServer): Pohang's and Gyeongju's hosts.
package replacement

import replacement.JeonjuServer.array
import replacement.JeonjuServer.json
import replacement.JeonjuServer.reply

/**
 * www.pohang.go.kr (.do pages under /bis/, camel-case keys, values as text; route type codes 1 지선, 3 간선) and
 * its.gyeongju.go.kr (.do pages, upper-case keys), both answering JSON objects computed from the POHANG
 * and GYEONGJU blocks of the data set.
 */
object PohangServer {
    private val pohang get() = DataSet.area("POHANG")
    private val gyeongju get() = DataSet.area("GYEONGJU")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["www.pohang.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when (request.path) {
                "/bis/getBstopDetail.do" -> pohangStop(request.parameter("bstopId"))
                "/bis/getBusRoute.do" -> pohangRoute(request.parameter("routeId"))
                "/bis/getBusRouteList.do" -> reply("busRouteList" to array(pohang.routes
                    .filter { request.parameter("routeType").isNullOrEmpty() || it.type == request.parameter("routeType") }
                    .filter { it.name.contains(request.parameter("searchKeyword").orEmpty()) }
                    .map { json("routeId" to it.id.toLong(), "routeName" to it.name, "routeType" to it.type,
                        "descr" to "${first(pohang, it)}~${last(pohang, it)}") }))
                else -> null
            }
        }
        hosts["its.gyeongju.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when (request.path) {
                "/bstopLineBusArriveInfoAjax.do" -> gyeongjuStop(request.parameter("bStopid"))
                "/buslocationPopupInfo.do" -> gyeongjuRoute(request.parameter("routeId"))
                "/busLineListInfoAjax.do" -> reply("searchList" to array(gyeongju.routes.map {
                    json("ROUTE_ID" to it.id.toLong(), "ROUTE_NAME" to it.name, "START_NAME" to first(gyeongju, it),
                        "END_NAME" to last(gyeongju, it), "ROUTE_TYPE_NAME" to it.type, "RUN_TYPE_NAME" to "",
                        "FIRST_RUN_HHMI" to it.firstTime.replace(":", ""), "LAST_RUN_HHMI" to it.lastTime.replace(":", ""),
                        "MAX_HEAD" to it.interval.toString())
                }))
                "/bstopSearchAjax.do" -> reply("searchList" to array(gyeongju.stops.map {
                    json("BSTOP_ID" to it.id.toLong(), "SBSTOP_ID" to it.shortId, "BSTOP_NAME" to it.name,
                        "GPSX_POS" to it.longitude, "GPSY_POS" to it.latitude)
                }))
                else -> null
            }
        }
    }

    private fun first(area: AreaData, route: Route) = area.stop(route.stops.first())!!.name
    private fun last(area: AreaData, route: Route) = area.stop(route.stops.last())!!.name
    private fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()

    /** Pohang: every route through the stop, with the nearest bus's minutes and stops (text, empty without a bus). */
    private fun pohangStop(stopID: String?): ReplacementServer.Reply {
        val stop = pohang.stop(stopID)
        val arrivals = stop?.let { pohang.arrivalsAt(it) }.orEmpty().associateBy { it.route.id }
        return reply("bstopDetail2" to array(stop?.let { pohang.routesAt(it) }.orEmpty().map { route ->
            val arrival = arrivals[route.id]
            json("routeId" to route.id, "routeName" to route.name, "routeType" to route.type,
                "startName" to first(pohang, route), "endName" to last(pohang, route),
                "nextBstopname" to route.stops.getOrNull(route.stops.indexOf(stop!!.id) + 1)?.let { pohang.stop(it)!!.name }.orEmpty(),
                "restTime" to arrival?.let { (it.seconds / 60).toString() }.orEmpty(),
                "restBstop" to arrival?.stopCount?.toString().orEmpty())
        }))
    }

    /** Pohang: the route's summary (busRouteDetail1, null for an unknown route) and its stops, Y where a bus stands. */
    private fun pohangRoute(routeID: String?): ReplacementServer.Reply {
        val route = pohang.route(routeID)
        return reply(
            "busRouteDetail1" to route?.let {
                json("routeId" to it.id, "routeName" to it.name, "startName" to first(pohang, it), "endName" to last(pohang, it),
                    "firstTime" to it.firstTime, "lastTime" to it.lastTime, "maxAlloc" to it.interval.toString(),
                    "runCnt" to ((minutes(it.lastTime) - minutes(it.firstTime)) / it.interval + 1).toString())
            },
            "busRouteDetail2" to array(route?.let { pohang.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
                json("bstopId" to stop.id, "sbstopId" to stop.shortId, "sbstopName" to stop.name,
                    "gpsxPos" to stop.longitude.toString(), "gpsyPos" to stop.latitude.toString(),
                    "currBstopYn" to if (route!!.buses.any { it.at == index }) "Y" else "N")
            }))
    }

    /** Gyeongju: the routes through the stop (ROUTE_WAYPOINT: its stops' names joined by _) and each nearest bus. */
    private fun gyeongjuStop(stopID: String?): ReplacementServer.Reply {
        val stop = gyeongju.stop(stopID)
        return reply(
            "bstopPerRouteList" to array(stop?.let { gyeongju.routesAt(it) }.orEmpty().map { route ->
                json("ROUTE_ID" to route.id.toLong(), "ROUTE_NAME" to route.name,
                    "ROUTE_WAYPOINT" to gyeongju.stopsOf(route).joinToString("_") { it.name })
            }),
            "busArriveInfoList" to array(stop?.let { gyeongju.arrivalsAt(it) }.orEmpty().map {
                json("ROUTE_ID" to it.route.id.toLong(), "ROUTE_NAME" to it.route.name, "ROUTE_TYPE_NAME" to it.route.type,
                    "REMAIN_MI_VIEW" to if (it.stopCount == 0) "곧도착" else "${it.seconds / 60}분",
                    "REMAIN_BSTOP_CNT_VIEW" to "${it.stopCount}번째 전",
                    "CARREG_NO" to it.bus.number,
                    "R_BSTOP_NAME" to gyeongju.stop(it.route.stops[it.bus.at])!!.name)
            }))
    }

    /** Gyeongju: the route's stops, with the bus standing at each (BUS_RUN_TYPE 1 low floor, 0 other). */
    private fun gyeongjuRoute(routeID: String?): ReplacementServer.Reply {
        val route = gyeongju.route(routeID)
        return reply("searchList" to array(route?.let { gyeongju.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
            val bus = route!!.buses.firstOrNull { it.at == index }
            json("BSTOP_ID" to stop.id.toLong(), "SBSTOP_ID" to stop.shortId, "SBSTOP_NAME" to stop.name,
                "CARREG_NO" to bus?.number.orEmpty(), "BUS_RUN_TYPE" to bus?.let { if (it.lowFloor) "1" else "0" }.orEmpty())
        }))
    }
}
