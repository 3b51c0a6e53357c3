// Part of the replacement for the bus information servers (see ReplacementServer): the hosts of Cheonan, Jecheon, Yeosu (its-bis) and Chungju.
package replacement

import com.google.gson.GsonBuilder

/**
 * Cheonan (its.cheonan.go.kr), Jecheon (its.jecheon.go.kr) and Yeosu (its.yeosu.go.kr) run one
 * bus information software (its-bis): the same services and upper-case keys, each host answering
 * from its own area's data. The hosts differ only in how they are set up: where the services live
 * (`/bis/NAME.do` or `/bus/NAME`), whether the list comes wrapped in `data`, and the unit of the
 * arrival time RTIME (minutes; Jecheon's version gives seconds). Yeosu answers browsers only.
 * Chungju (its.chungju.go.kr) runs its own software: `/bis/bus/NAME`, camel-case keys, text values,
 * `data.resultList`.
 */
object CheonanServer {
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    private class ItsBis(val area: String, val prefix: String, val suffix: String, val wrapped: Boolean,
                         val secondsInRtime: Boolean, val browsersOnly: Boolean)

    private val itsBis = mapOf(
        "its.cheonan.go.kr" to ItsBis("CHEONAN", "/bis/", ".do", wrapped = false, secondsInRtime = false, browsersOnly = false),
        "its.jecheon.go.kr" to ItsBis("JECHEON", "/bis/", ".do", wrapped = false, secondsInRtime = true, browsersOnly = false),
        "its.yeosu.go.kr" to ItsBis("YEOSU", "/bus/", "", wrapped = true, secondsInRtime = false, browsersOnly = true)
    )

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        for ((host, setup) in itsBis) {
            hosts[host] = ReplacementServer.Host { request -> itsBis(setup, request) }
        }
        hosts["its.chungju.go.kr"] = ReplacementServer.Host { request -> chungju(DataSet.area("CHUNGJU"), request) }
    }

    private fun json(value: Any) = ReplacementServer.Reply(gson.toJson(value))

    private fun minutesOf(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()

    /** Departures a day from the first to the last time, one every interval. */
    private fun departures(route: Route) = (minutesOf(route.lastTime) - minutesOf(route.firstTime)) / route.interval + 1

    /** The bus standing at each stop of the route (by index). */
    private fun busesAt(route: Route): Map<Int, Bus> = route.buses.associateBy { it.at }

    // ---- its-bis (Cheonan, Jecheon, Yeosu)

    private fun itsBis(setup: ItsBis, request: ReplacementServer.Request): ReplacementServer.Reply? {
        if (setup.browsersOnly && request.headers["user-agent"]?.startsWith("Mozilla/") != true)
            return ReplacementServer.Reply("<html><body>Forbidden</body></html>", "text/html", 403)
        if (!request.path.startsWith(setup.prefix) || !request.path.endsWith(setup.suffix)) return null
        val service = request.path.removePrefix(setup.prefix).removeSuffix(setup.suffix)
        val area = DataSet.area(setup.area)
        val stop = area.stop(request.parameter("stopId"))
        val route = area.route(request.parameter("routeId"))
        val reply: Map<String, Any?> = when (service) {
            "getTransitRouteList" -> list(stop?.let { area.routesAt(it) }.orEmpty().map { routeRow(area, it) })
            "getArrivalScheduleList" -> list(stop?.let { arrivalRows(area, it, setup) }.orEmpty())
            "getRealtimeBusLocPopList" -> list(route?.let { stopRows(area, it, withBuses = true) }.orEmpty())
            "getRealtimeBusLocList" -> list(route?.let { busRows(area, it) }.orEmpty())
            "getRouteDetail" -> mapOf(
                "stopList" to route?.let { stopRows(area, it, withBuses = false) }.orEmpty(),
                "operInfo" to route?.let { listOf(operInfo(it)) }.orEmpty()
            )
            "getRouteList" -> request.parameter("searchKeyword").orEmpty().let { keyword ->
                list(area.routes.filter { keyword in it.name }.map { routeRow(area, it) })
            }
            "getBusStopList" -> list(area.stops.map { stopRow(it) })
            else -> return null
        }
        return json(if (setup.wrapped) mapOf("data" to reply) else reply)
    }

    private fun list(rows: List<Map<String, Any?>>) = mapOf("resultList" to rows)

    /** A route as its-bis lists it: number, ends, explanation (the stops it runs through) and operating times. */
    private fun routeRow(area: AreaData, route: Route): Map<String, Any?> {
        val stops = area.stopsOf(route)
        val count = departures(route)
        return mapOf(
            "ROUTE_ID" to route.id.toLong(),
            "ROUTE_NAME" to route.name,
            "BUSTYPE" to route.type,
            "ROUTE_TYPE" to route.type,
            // one-way routes, run from the starting point
            "ROUTE_DIRECTION" to "1",
            "ROUTE_EXPLAIN" to stops.joinToString("-") { it.name },
            "ST_STOP_NAME" to stops.first().name,
            "ED_STOP_NAME" to stops.last().name,
            "SNAME" to stops.first().name,
            "ENAME" to stops.last().name,
            "START_TIME" to route.firstTime,
            "END_TIME" to route.lastTime,
            "FST_TIME" to route.firstTime,
            "LST_TIME" to route.lastTime,
            "ALLOC_TIME" to "${route.interval}분 간격 ${count}회",
            "T_ALLOC_TIME" to "주중: ${count}회, 주말: ${count}회 운행",
            "RELAY_AREACODE" to 0,
            "ROUTE_DLENGTH" to 0.0,
            "AVG_TIME" to (route.stops.size - 1) * DataSet.SECONDS_PER_STOP / 60,
            "COMPANY_NAME" to route.company,
            "COMPANY_TEL" to route.phone
        )
    }

    /**
     * The routes through a stop, each with its nearest bus on the way (stops and time away, the stop
     * it stands at, its plate); a route with no bus on the way has no arrival fields.
     */
    private fun arrivalRows(area: AreaData, stop: Stop, setup: ItsBis): List<Map<String, Any?>> {
        val arrivals = area.arrivalsAt(stop).associateBy { it.route }
        return area.routesAt(stop).map { route ->
            val stops = area.stopsOf(route)
            val arrival = arrivals[route]
            routeRow(area, route) + mapOf(
                "DIRECTION_EXPLAIN" to "${stops.last().name} 방면",
                "STOP_ID" to stop.id.toLong(),
                "STOP_NAME" to stop.name
            ) + (arrival?.let {
                val at = stops[it.bus.at].name
                mapOf(
                    "RTIME" to if (setup.secondsInRtime) it.seconds else it.seconds / 60,
                    "RSTOP" to it.stopCount,
                    "RSTOP_ADD" to if (it.stopCount == 0) "곧 도착" else "${it.stopCount}번째 전",
                    "CURRENT_STOP_NAME" to at,
                    "LAST_STOP_NAME" to at,
                    "PLATE_NO" to it.bus.number,
                    "LOW_FLAG" to if (it.bus.lowFloor) "1" else "0"
                )
            } ?: emptyMap())
        }
    }

    private fun stopRow(stop: Stop): Map<String, Any?> = mapOf(
        "STOP_ID" to stop.id.toLong(),
        "NODE_ID" to stop.id.toLong(),
        "SERVICE_ID" to stop.shortId.toLong(),
        "STOP_NAME" to stop.name,
        "LAT" to stop.latitude,
        "LNG" to stop.longitude
    )

    /** A route's stops in order (ROUTE_ORD from 1), with the plate of the bus standing at each, if asked. */
    private fun stopRows(area: AreaData, route: Route, withBuses: Boolean): List<Map<String, Any?>> {
        val buses = busesAt(route)
        return area.stopsOf(route).mapIndexed { index, stop ->
            stopRow(stop) + mapOf("ROUTE_ID" to route.id.toLong(), "ROUTE_ORD" to index + 1, "STOP_ORD" to index + 1) +
                (buses[index]?.takeIf { withBuses }?.let {
                    mapOf("PLATE_NO" to it.number, "LOW_FLAG" to if (it.lowFloor) "1" else "0")
                } ?: emptyMap())
        }
    }

    /** The buses of a route, each with the order (from 1) of the stop it last reached. */
    private fun busRows(area: AreaData, route: Route): List<Map<String, Any?>> = route.buses.sortedBy { it.at }.map { bus ->
        val stop = area.stopsOf(route)[bus.at]
        mapOf(
            "ROUTE_ID" to route.id.toLong(),
            "PLATE_NO" to bus.number,
            "LATEST_STOP_ORD" to bus.at + 1,
            "LATEST_STOP_ID" to stop.id.toLong(),
            "LATEST_STOP_NAME" to stop.name,
            "LOW_FLAG" to if (bus.lowFloor) "1" else "0"
        )
    }

    /** Operating times of a route: first and last departure and departures a day, on normal days (type 1). */
    private fun operInfo(route: Route): Map<String, Any?> = mapOf(
        "FTIME" to route.firstTime,
        "LTIME" to route.lastTime,
        "CNT" to departures(route),
        "BUS_ALLOC_TYPE" to "1",
        "ALLOC_TIME" to route.interval
    )

    // ---- Chungju

    private fun chungju(area: AreaData, request: ReplacementServer.Request): ReplacementServer.Reply? {
        val stop = area.stop(request.parameter("stopId"))
        val route = area.route(request.parameter("routeId"))
        val rows: List<Map<String, Any?>> = when (request.path) {
            "/bis/bus/getStopArrivalInfo" -> stop?.let { chungjuArrivals(area, it) }.orEmpty()
            "/bis/bus/getBusStopOnRouteList" -> route?.let { area.stopsOf(it).mapIndexed { index, stop ->
                chungjuStop(stop) + mapOf("routeId" to it.id, "stopOrd" to (index + 1).toString())
            } }.orEmpty()
            "/bis/bus/getRealtimeBusLocList" -> route?.let { chungjuBuses(area, it) }.orEmpty()
            "/bis/bus/getBusTimeTable" -> route?.let { listOf(chungjuTimeTable(area, it)) }.orEmpty()
            "/bis/bus/getRouteList" -> area.routes.map { chungjuRoute(area, it) }
            "/bis/bus/getBusStopList" -> area.stops.map { chungjuStop(it) }
            else -> return null
        }
        return json(mapOf("result" to "success", "data" to mapOf("resultList" to rows)))
    }

    private fun chungjuStop(stop: Stop): Map<String, Any?> = mapOf(
        "stopId" to stop.id,
        "serviceId" to stop.shortId,
        "stopName" to stop.name,
        "lat" to stop.latitude.toString(),
        "lng" to stop.longitude.toString()
    )

    /** A route with its ends; routeExplain1 names the stops it runs through between them. */
    private fun chungjuRoute(area: AreaData, route: Route): Map<String, Any?> {
        val stops = area.stopsOf(route)
        return mapOf(
            "routeId" to route.id,
            "routeName" to route.name,
            "routeType" to route.type,
            "stStopName" to stops.first().name,
            "edStopName" to stops.last().name,
            "routeExplain1" to stops.drop(1).dropLast(1).joinToString(",") { it.name }.let { if (it.isEmpty()) "" else "$it 경유" }
        )
    }

    /** The routes through a stop; those with a bus on the way give its stops and seconds away (arriveNow "1" when at the stop). */
    private fun chungjuArrivals(area: AreaData, stop: Stop): List<Map<String, Any?>> {
        val arrivals = area.arrivalsAt(stop).associateBy { it.route }
        return area.routesAt(stop).map { route ->
            val arrival = arrivals[route]
            mapOf("routeId" to route.id, "routeName" to route.name, "stopId" to stop.id) + (arrival?.let {
                mapOf(
                    "rstop" to it.stopCount.toString(),
                    "rtime" to it.seconds.toString(),
                    "arriveNow" to if (it.stopCount == 0) "1" else "0",
                    "plateNo" to it.bus.number
                )
            } ?: emptyMap())
        }
    }

    /** Where each bus of a route stands: the stop's ids and the plate. */
    private fun chungjuBuses(area: AreaData, route: Route): List<Map<String, Any?>> = route.buses.sortedBy { it.at }.map { bus ->
        val stop = area.stopsOf(route)[bus.at]
        mapOf(
            "routeId" to route.id,
            "stopId" to stop.id,
            "serviceId" to stop.shortId,
            "stopName" to stop.name,
            "stopOrd" to (bus.at + 1).toString(),
            "plateNo" to bus.number,
            "lowPlate" to if (bus.lowFloor) "1" else "0"
        )
    }

    /** The route's time table: its ends, first and last departure and departures on weekdays. */
    private fun chungjuTimeTable(area: AreaData, route: Route): Map<String, Any?> {
        val stops = area.stopsOf(route)
        return mapOf(
            "routeId" to route.id,
            "stStopName" to stops.first().name,
            "edStopName" to stops.last().name,
            "busAllocTypeNm" to "평일",
            "rftime" to route.firstTime,
            "rltime" to route.lastTime,
            "cnt" to departures(route).toString(),
            "interval" to route.interval.toString()
        )
    }
}
