// Part of the replacement for the bus information servers (see ReplacementServer): Gyeonggi's hosts.
package replacement

import com.google.gson.Gson

/**
 * GBIS: the web site's JSON action (www.gbis.go.kr for the app, gbis.go.kr for the scraper, the same
 * software) and the open API's XML (api.gbis.go.kr), all answered from the GYEONGGI area data.
 */
object GyeonggiServer {
    private const val ACTION = "/gbis2014/schBusAPI.action"
    private const val ROUTE_PAGE_SIZE = 10
    private val gson = Gson()

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        val web = ReplacementServer.Host { request -> if (request.path == ACTION) action(request) else null }
        hosts["www.gbis.go.kr"] = web
        hosts["gbis.go.kr"] = web
        hosts["api.gbis.go.kr"] = ReplacementServer.Host { request ->
            if (request.path == "/ws/rest/busrouteservice/station") routeStations(request.parameter("routeId")) else null
        }
    }

    private val area: AreaData get() = DataSet.area("GYEONGGI")

    private fun action(request: ReplacementServer.Request): ReplacementServer.Reply? {
        val result = when (request.parameter("cmd")) {
            "searchBusStationJson" -> station(request.parameter("stationId"))
            "searchRouteJson" -> route(request.parameter("routeId"))
            "searchAllJson" -> search(request.parameter("searchKeyword").orEmpty(), request.parameter("pageOfRoute")?.toIntOrNull() ?: 1)
            else -> return null
        }
        return ReplacementServer.Reply(gson.toJson(mapOf("result" to result)))
    }

    /** The buses of [route] that have not passed [stop], nearest first. */
    private fun approaching(route: Route, stop: Stop): List<Arrival> {
        val index = route.stops.indexOf(stop.id)
        return route.buses.filter { it.at <= index }.sortedByDescending { it.at }.map { Arrival(route, it, index - it.at) }
    }

    /** The routes through a stop and the next two buses of each; an unknown stop has neither. */
    private fun station(stationId: String?): Map<String, Any?> {
        val stop = area.stop(stationId) ?: return mapOf("busStationInfo" to emptyList<Any>(), "busArrivalInfo" to emptyList<Any>())
        val routes = area.routesAt(stop)
        val stationInfo = routes.map { route ->
            mapOf(
                "routeId" to route.id,
                "routeName" to route.name,
                "routeTypeCd" to route.type,
                "routeDestName" to area.stop(route.stops.last())?.name,
                "stationId" to stop.id,
                "staOrder" to (route.stops.indexOf(stop.id) + 1).toString()
            )
        }
        val arrivalInfo = routes.mapNotNull { route ->
            val arrivals = approaching(route, stop).take(2)
            if (arrivals.isEmpty()) return@mapNotNull null
            val entry = mutableMapOf<String, Any?>("routeId" to route.id, "routeName" to route.name, "stationId" to stop.id)
            for (n in 1..2) {
                val arrival = arrivals.getOrNull(n - 1)
                entry["predictTime$n"] = arrival?.let { (it.seconds / 60).toString() } ?: ""
                entry["locationNo$n"] = arrival?.stopCount?.toString() ?: ""
                entry["plateNo$n"] = arrival?.bus?.number ?: ""
                entry["lowPlate$n"] = if (arrival?.bus?.lowFloor == true) "1" else "0"
                // Remaining seats, crowding and the last-bus flag are fixed at "-1", "0" and "0"
                // for every bus in this stub, whereas the GBIS service reports them for each bus
                // from live data.
                entry["remainSeatCnt$n"] = "-1"
                entry["density$n"] = "0"
                entry["endBus$n"] = "0"
            }
            entry
        }
        return mapOf("busStationInfo" to stationInfo, "busArrivalInfo" to arrivalInfo)
    }

    /** A route's stops (all in the "up" direction), its buses and its operating details. */
    private fun route(routeId: String?): Map<String, Any?> {
        val route = area.route(routeId) ?: return mapOf("gg" to null, "realTime" to mapOf("list" to emptyList<Any>()))
        val stops = area.stopsOf(route)
        val stations = stops.mapIndexed { index, stop ->
            mapOf(
                "stationId" to stop.id,
                "stationNo" to stop.shortId,
                "stationNm" to stop.name,
                "gnm" to stop.direction.orEmpty(),
                "stationTp" to "1",
                "staOrder" to (index + 1).toString(),
                "x" to stop.longitude.toString(),
                "y" to stop.latitude.toString()
            )
        }
        val info = mapOf(
            "routeId" to route.id,
            "routeNm" to route.name,
            "routeTp" to route.type,
            "stStaNm" to stops.first().name,
            "edStaNm" to stops.last().name,
            "lastStaNm" to stops.last().name,
            "upFirstTime" to route.firstTime,
            "upLastTime" to route.lastTime,
            "upFirstTime2" to route.firstTime,
            "upLastTime2" to route.lastTime,
            "downFirstTime" to "",
            "downLastTime" to "",
            "downFirstTime2" to "",
            "downLastTime2" to "",
            "peekAlloc" to route.interval.toString(),
            "npeekAlloc" to route.interval.toString(),
            "peekAlloc2" to route.interval.toString(),
            "npeekAlloc2" to route.interval.toString(),
            "companyNm" to route.company,
            "companyTel" to route.phone,
            "garageNm" to "",
            "garageTel" to ""
        )
        val buses = route.buses.map { bus ->
            mapOf(
                "busDirList" to listOf("U"),
                "busPosition" to listOf("1"),
                "fromStationId" to route.stops[bus.at],
                "toStationId" to route.stops.getOrElse(bus.at + 1) { route.stops[bus.at] },
                "busNo" to listOf(bus.number),
                "lowBusYn" to listOf(if (bus.lowFloor) "Y" else "N"),
                "density" to "0",
                "busSapceList" to listOf(mapOf("remainSeatCnt1" to "-1"))
            )
        }
        return mapOf(
            "gg" to mapOf("route" to info, "up" to mapOf("list" to stations), "down" to mapOf("list" to emptyList<Any>())),
            "realTime" to mapOf("list" to buses)
        )
    }

    /** Routes whose number holds [keyword], a page of [ROUTE_PAGE_SIZE] at a time; past the last page the list is empty. */
    private fun search(keyword: String, page: Int): Map<String, Any?> {
        val routes = area.routes.filter { keyword in it.name }
        val list = routes.drop((page - 1).coerceAtLeast(0) * ROUTE_PAGE_SIZE).take(ROUTE_PAGE_SIZE).map { route ->
            mapOf(
                "routeId" to route.id,
                "routeNm" to route.name,
                "routeTp" to route.type,
                "stStaNm" to area.stop(route.stops.first())?.name,
                "edStaNm" to area.stop(route.stops.last())?.name
            )
        }
        return mapOf("busRoute" to mapOf("count" to routes.size, "list" to list))
    }

    /** The open API's stop list of a route, with coordinates; an unknown route gives result code 4 and no body. */
    private fun routeStations(routeId: String?): ReplacementServer.Reply {
        val route = area.route(routeId)
        val body = route?.let {
            area.stopsOf(it).mapIndexed { index, stop ->
                "<busRouteStationList><mobileNo>${xml(stop.shortId)}</mobileNo><stationId>${xml(stop.id)}</stationId>" +
                    "<stationName>${xml(stop.name)}</stationName><stationSeq>${index + 1}</stationSeq>" +
                    "<x>${stop.longitude}</x><y>${stop.latitude}</y></busRouteStationList>"
            }.joinToString("", "<msgBody>", "</msgBody>")
        }.orEmpty()
        val (code, message) = if (route != null) "0" to "정상적으로 처리되었습니다." else "4" to "결과가 존재하지 않습니다."
        return ReplacementServer.Reply(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><response><comMsgHeader/><msgHeader>" +
                "<resultCode>$code</resultCode><resultMessage>$message</resultMessage></msgHeader>$body</response>",
            "application/xml"
        )
    }

    private fun xml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
