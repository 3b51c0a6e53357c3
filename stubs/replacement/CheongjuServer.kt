// Part of the replacement for the bus information servers (see ReplacementServer): Cheongju's hosts.
package replacement

import com.google.gson.Gson

/**
 * The bus information software that Cheongju (m.dcbis.go.kr) and Changwon (bus.changwon.go.kr) both
 * run: one handler, each host answering from its own area's data.
 */
object CheongjuServer {
    /** A bus standing at a stop; 18 and 19 are the codes of a bus that has left it. */
    private const val ARRIVED = 17
    private val gson = Gson()
    private val areas = mapOf("m.dcbis.go.kr" to "CHEONGJU", "bus.changwon.go.kr" to "CHANGWON")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        for ((host, name) in areas) {
            hosts[host] = ReplacementServer.Host { request -> answer(DataSet.area(name), request) }
        }
    }

    private fun answer(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? {
        val rows = when (request.path) {
            "/search/getStopView.do" -> return stopView(area, request.parameter("sttnSrvcId"), request.parameter("routeId"))
            "/search/getRouteView.do" -> routeView(area, request.parameter("routeId"))
            "/search/getRouteList.do" -> routeList(area, request.parameter("searchKeyword").orEmpty())
            "/search/getBusList.do" -> busList(area, request.parameter("searchKeyword").orEmpty())
            else -> return null
        }
        return ReplacementServer.Reply(gson.toJson(mapOf("rows" to rows)))
    }

    /** The heading shown for a stop: its own direction, or the next stop of the route, as "… 방면". */
    private fun heading(area: AreaData, stop: Stop, route: Route?): String {
        val next = route?.let { area.stop(it.stops.getOrNull(it.stops.indexOf(stop.id) + 1)) }
        return (stop.direction ?: next?.name)?.let { "$it 방면" }.orEmpty()
    }

    /**
     * The routes through a stop ("rows", all routes when routeId is 0) and the nearest bus of each
     * on its way ("topRows": stops and minutes away).
     */
    private fun stopView(area: AreaData, stopId: String?, routeId: String?): ReplacementServer.Reply {
        val stop = area.stop(stopId)
        val routes = stop?.let { area.routesAt(it) }.orEmpty().filter { routeId == null || routeId == "0" || it.id == routeId }
        val rows = routes.map { route ->
            mapOf("routeId" to route.id.toLong(), "routeNo" to route.name, "sttnAdiNm" to heading(area, stop!!, route))
        }
        val topRows = stop?.let { area.arrivalsAt(it) }.orEmpty().filter { it.route in routes }.map { arrival ->
            mapOf(
                "routeId" to arrival.route.id,
                "routeNo" to arrival.route.name,
                "sttnAdiNm" to heading(area, stop!!, arrival.route),
                "sttnLc" to arrival.stopCount,
                "arvlPrearngeVwpoint" to arrival.seconds / 60,
                "busNo" to arrival.bus.number,
                "lowupptBusSe" to if (arrival.bus.lowFloor) "Y" else "N"
            )
        }
        return ReplacementServer.Reply(gson.toJson(mapOf("rows" to rows, "topRows" to topRows)))
    }

    /** A route's stops in order, each with the bus standing at it, if any. */
    private fun routeView(area: AreaData, routeId: String?): List<Map<String, Any?>> {
        val route = area.route(routeId) ?: return emptyList()
        return area.stopsOf(route).mapIndexed { index, stop ->
            val bus = route.buses.firstOrNull { it.at == index }
            mapOf(
                "routeId" to route.id.toLong(),
                "spotId" to stop.id.toLong(),
                "sttnSrvcId" to stop.shortId,
                "routeName" to stop.name,
                "sttnAdiNm" to heading(area, stop, route),
                "sttnSn" to index + 1,
                "xCrdnt" to stop.longitude,
                "yCrdnt" to stop.latitude
            ) + (bus?.let {
                mapOf(
                    "busId" to it.number.filter(Char::isDigit).toLong(),
                    "busNo" to it.number,
                    "eventCode" to ARRIVED,
                    "lowupptBusSe" to if (it.lowFloor) "Y" else "N"
                )
            } ?: emptyMap())
        }
    }

    /** Routes whose number holds the keyword, with their ends and operating times. */
    private fun routeList(area: AreaData, keyword: String): List<Map<String, Any?>> =
        area.routes.filter { keyword in it.name }.map { route ->
            val stops = area.stopsOf(route)
            mapOf(
                "routeId" to route.id.toLong(),
                "routeNo" to route.name,
                "startRoute" to stops.first().name,
                "endRoute" to stops.last().name,
                "routeDc" to route.type,
                "routeColorCode" to route.type,
                // one-way routes: times from the starting point only
                "routeStle" to "0",
                "weekStart" to route.firstTime,
                "weekEnd" to route.lastTime,
                "satStart" to route.firstTime,
                "satEnd" to route.lastTime,
                "weekMumm" to route.interval.toString(),
                "weekMxmm" to route.interval.toString(),
                "satMumm" to route.interval.toString(),
                "satMxmm" to route.interval.toString(),
                "cmpnyNm" to route.company,
                "cmpnyTelno" to route.phone
            )
        }

    /** Every stop whose name holds the keyword, with its coordinates. */
    private fun busList(area: AreaData, keyword: String): List<Map<String, Any?>> =
        area.stops.filter { keyword in it.name }.map { stop ->
            mapOf(
                "sttnId" to stop.id.toLong(),
                "sttnSrvcId" to stop.shortId,
                "sttnKoreanNm" to stop.name,
                "xCrdnt" to stop.longitude,
                "yCrdnt" to stop.latitude
            )
        }
}
