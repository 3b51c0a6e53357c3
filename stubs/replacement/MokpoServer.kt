// Part of the replacement for the bus information servers (see ReplacementServer): Mokpo's hosts.
package replacement

import com.google.gson.Gson

/**
 * its.mokpo.go.kr, the BIS of MOKPO and its neighbours MUAN and YEONGAM: form POSTs (locale=ko)
 * under /bis/, answered with a JSON object holding "resultList" (ids are numbers, names and
 * arrival texts are strings). Stops and routes are looked up in the three areas together (their
 * ids differ); the route search names the area by area_code (324 MOKPO, 339 MUAN, 338 YEONGAM).
 * - selectBusStopRouteList.do stop_id: the routes at the stop, with the nearest bus's arrival
 *   (PROVIDE_TYPE "N분" or "곧 도착", RSTOP "N번째 전", LAST_STOP_NAME where the bus stands)
 * - showBusRouteList.do route_id: the route's stops in order (ROUTE_ORD from 1)
 * - selectBusRouteListDetail.do route_id: the same stops, with PLATE_NO and EVENT "도착" where a bus stands
 * - selectBusRouteInfo.do route_id: START_TIME/END_TIME as HMM, ALLOC_TIME and T_ALLOC_TIME (runs a day)
 * - selectBusList.do area_code, bus_name: the area's routes whose name holds bus_name
 * Unknown ids give an empty resultList.
 */
object MokpoServer {
    private val areaCodes = mapOf("324" to "MOKPO", "339" to "MUAN", "338" to "YEONGAM")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["its.mokpo.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            val areas = areaCodes.values.map { DataSet.area(it) }
            val stopArea = areas.firstOrNull { it.stops.any { stop -> stop.id == request.parameter("stop_id") } } ?: areas[0]
            val stop = stopArea.stops.firstOrNull { it.id == request.parameter("stop_id") }
            val routeArea = areas.firstOrNull { it.route(request.parameter("route_id")) != null } ?: areas[0]
            val route = routeArea.route(request.parameter("route_id"))
            val results: List<Map<String, Any?>> = when (request.path) {
                "/bis/selectBusStopRouteList.do" -> if (stop == null) emptyList() else stopArea.routesAt(stop).map { route ->
                    val arrival = stopArea.arrivalsAt(stop).firstOrNull { it.route === route }
                    routeItem(stopArea, route) + if (arrival == null) emptyMap() else mapOf(
                        "PROVIDE_TYPE" to if (arrival.stopCount == 0) "곧 도착" else "${arrival.seconds / 60}분",
                        "RSTOP" to if (arrival.stopCount == 0) null else "${arrival.stopCount}번째 전",
                        "LAST_STOP_NAME" to stopArea.stop(route.stops[arrival.bus.at])!!.name
                    )
                }
                "/bis/showBusRouteList.do" -> if (route == null) emptyList() else stopItems(routeArea, route)
                "/bis/selectBusRouteListDetail.do" -> if (route == null) emptyList() else stopItems(routeArea, route).mapIndexed { index, item ->
                    val bus = route.buses.firstOrNull { it.at == index }
                    if (bus == null) item else item + mapOf("PLATE_NO" to bus.number, "EVENT" to "도착")
                }
                "/bis/selectBusRouteInfo.do" -> if (route == null) emptyList() else {
                    val runs = runsADay(route)
                    listOf(mapOf(
                        "ROUTE_ID" to route.id.toLong(),
                        "ROUTE_NAME" to route.name,
                        "START_TIME" to route.firstTime.replace(":", "").toInt().toString(),
                        "END_TIME" to route.lastTime.replace(":", "").toInt().toString(),
                        "ALLOC_TIME" to "${route.interval}분 간격 ${runs}회",
                        "T_ALLOC_TIME" to "주중 : ${runs}회, 주말 : ${runs}회 운행",
                        "COMPANY_NAME" to route.company,
                        "TEL_NO" to route.phone
                    ))
                }
                "/bis/selectBusList.do" -> {
                    val area = areaCodes[request.parameter("area_code")]?.let { DataSet.area(it) }
                    val name = request.parameter("bus_name").orEmpty()
                    area?.routes.orEmpty().filter { name in it.name }.map { routeItem(area!!, it) }
                }
                else -> return@Host null
            }
            ReplacementServer.Reply(Gson().toJson(mapOf("resultList" to results)))
        }
    }

    private fun routeItem(area: AreaData, route: Route): Map<String, Any?> = mapOf(
        "ROUTE_ID" to route.id.toLong(),
        "ROUTE_NAME" to route.name,
        "ST_STOP_NAME" to area.stop(route.stops.first())!!.name,
        "ED_STOP_NAME" to area.stop(route.stops.last())!!.name
    )

    private fun stopItems(area: AreaData, route: Route): List<Map<String, Any?>> = area.stopsOf(route).mapIndexed { index, stop ->
        mapOf(
            "STOP_ID" to stop.id.toLong(),
            "SERVICE_ID" to stop.shortId.toLong(),
            "STOP_NAME" to stop.name,
            "LAT" to stop.latitude,
            "LNG" to stop.longitude,
            "ROUTE_ORD" to index + 1
        )
    }

    /** Runs from the first to the last bus, one every interval minutes. */
    private fun runsADay(route: Route): Int {
        fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
        return (minutes(route.lastTime) - minutes(route.firstTime)) / route.interval + 1
    }
}
