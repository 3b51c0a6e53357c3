// Part of the replacement for the bus information servers (see ReplacementServer): Hwasun's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * One software on m.bis.hwasun.go.kr (HWASUN) and bis.damyang.go.kr (DAMYANG), answering GET
 * requests with JSON objects (ids and counts are numbers) from its area of the data set:
 * `/busmap/lineSearchList?BUSSTOP_ID=` (routes, LINE_NAME "[kind]no(start-end)"),
 * `/mobile/busArriveInfoList?BUSSTOP_ID=` (the nearest bus of each route),
 * `/mobile/lineStationList?LINE_ID=` (stops in order, BUS_NO where a bus stands) and
 * `/mobile/busLineDetail?LINE_ID=` (times, interval, number of runs). Unknown ids give an empty
 * "list" or a null "detail".
 */
object HwasunServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["m.bis.hwasun.go.kr"] = host("HWASUN")
        hosts["bis.damyang.go.kr"] = host("DAMYANG")
    }

    private fun host(areaName: String) = ReplacementServer.Host("utf-8") { request ->
        val area = DataSet.area(areaName)
        val stop = area.stop(request.parameter("BUSSTOP_ID"))
        val route = area.route(request.parameter("LINE_ID"))
        val reply = when (request.path) {
            "/busmap/lineSearchList" -> list(stop?.let { area.routesAt(it) }.orEmpty().map { line(area, it) })
            "/mobile/busArriveInfoList" -> list(stop?.let { area.arrivalsAt(it) }.orEmpty().map { arrival ->
                line(area, arrival.route).apply {
                    addProperty("REMAIN_MIN", arrival.seconds / 60)
                    addProperty("REMAIN_STOP", arrival.stopCount)
                    addProperty("BUSSTOP_NAME", area.stop(arrival.route.stops[arrival.bus.at])!!.name)
                    addProperty("LOW_BUS", if (arrival.bus.lowFloor) 1 else 0)
                    addProperty("BUS_NO", arrival.bus.number)
                }
            })
            "/mobile/lineStationList" -> list(route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, it ->
                JsonObject().apply {
                    addProperty("BUSSTOP_ID", it.id.toLong())
                    addProperty("ARS_ID", it.shortId.toLong())
                    addProperty("BUSSTOP_NAME", it.name)
                    addProperty("LONGITUDE", it.longitude)
                    addProperty("LATITUDE", it.latitude)
                    addProperty("BUS_NO", route!!.buses.firstOrNull { bus -> bus.at == index }?.number)
                }
            })
            "/mobile/busLineDetail" -> JsonObject().apply { add("detail", route?.let { detail(area, it) } ?: JsonNull.INSTANCE) }
            else -> return@Host null
        }
        ReplacementServer.Reply(reply.toString())
    }

    private fun list(items: List<JsonObject>) = JsonObject().apply { add("list", JsonArray().apply { items.forEach { add(it) } }) }

    private fun line(area: AreaData, route: Route) = JsonObject().apply {
        val stops = area.stopsOf(route)
        addProperty("LINE_ID", route.id.toLong())
        addProperty("LINE_NAME", "[${route.type}]${route.name}(${stops.first().name}-${stops.last().name})")
    }

    /** First and last times, the interval in minutes and the runs it makes between them (MIN_INTERVAL). */
    private fun detail(area: AreaData, route: Route) = line(area, route).apply {
        fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
        addProperty("FIRST_RUN_TIME", route.firstTime)
        addProperty("LAST_RUN_TIME", route.lastTime)
        addProperty("RUN_INTERVAL", route.interval.toString())
        addProperty("MIN_INTERVAL", (minutes(route.lastTime) - minutes(route.firstTime)) / route.interval + 1)
        addProperty("COMP_NAME", route.company)
        addProperty("TEL_NO", route.phone)
    }
}
