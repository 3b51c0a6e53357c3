// Part of the replacement for the bus information servers (see ReplacementServer): Jeju's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * bus.jeju.go.kr: form POSTs under /data/search/, answered with JSON (objects holding
 * routeInfoList/stationInfoList, or bare arrays for bus positions and the route search). Ids are
 * numbers. Unknown stops and routes give empty lists.
 */
object JejuServer {
    private const val PREFIX = "/data/search/"

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.jeju.go.kr"] = ReplacementServer.Host { request ->
            if (!request.path.startsWith(PREFIX)) return@Host null
            val area = DataSet.area("JEJU")
            val stop = area.stops.firstOrNull { it.id == request.parameter("stationId") }
            val route = area.route(request.parameter("lineId"))
            val reply: JsonElement = when (request.path.removePrefix(PREFIX)) {
                "getNewStationInfoByStationId" ->
                    obj("routeInfoList" to array(stop?.let { area.routesAt(it) }.orEmpty().map { routeInfo(area, it) }))
                "arriveScheduleAndTransitLineByStationId" -> obj("routeInfoList" to array(stop?.let { arrivals(area, it) }.orEmpty()))
                "getLineInfoByLineId" -> obj(
                    "routeInfoList" to array(listOfNotNull(route?.let { routeInfo(area, it) })),
                    "stationInfoList" to array(route?.let { area.stopsOf(it) }.orEmpty().mapIndexed { index, stop ->
                        obj(
                            "stationId" to stop.id.toLong(), "stationNm" to stop.name, "stationOrd" to index + 1,
                            "localX" to stop.longitude, "localY" to stop.latitude
                        )
                    })
                )
                "getRealTimeBusPositionByLineId" -> array(route?.buses.orEmpty().map { bus ->
                    obj(
                        "currStationId" to route!!.stops[bus.at].toLong(), "plateNo" to bus.number,
                        "lowPlateTp" to if (bus.lowFloor) "Y" else "N", "routeId" to route.id.toLong()
                    )
                })
                "searchSimpleLineListByLineNumAndType" -> {
                    val keyword = request.parameter("keyword").orEmpty()
                    array(area.routes.filter { keyword.isNotEmpty() && keyword in it.name }.map { routeInfo(area, it) })
                }
                else -> return@Host null
            }
            ReplacementServer.Reply(reply.toString())
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in pairs) when (value) {
            null -> {}
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    /**
     * A route as every list gives it: numeric id, number, end stops, its city (제주시 north of
     * Hallasan, 서귀포시 south, by its first stop) and its type; the arrival fields are zero (the
     * server's "no data") unless [extra] fills them.
     */
    private fun routeInfo(area: AreaData, route: Route, vararg extra: Pair<String, Any?>): JsonObject {
        val first = area.stop(route.stops.first())!!
        return obj(
            "routeId" to route.id.toLong(),
            "routeNum" to route.name,
            "orgtNm" to first.name,
            "dstNm" to area.stop(route.stops.last())!!.name,
            "govTypeStr" to if (first.latitude >= 33.36) "제주시" else "서귀포시",
            "busTypeStr" to route.type,
            "predictTravTm" to 0,
            "remainStation" to 0,
            *extra
        )
    }

    /** Every route at the stop; one with a bus before the stop carries its minutes, stop count, stop and plate. */
    private fun arrivals(area: AreaData, stop: Stop): List<JsonObject> {
        val nearest = area.arrivalsAt(stop).associateBy { it.route.id }
        return area.routesAt(stop).map { route ->
            val arrival = nearest[route.id] ?: return@map routeInfo(area, route)
            routeInfo(
                area, route,
                "predictTravTm" to arrival.seconds / 60,
                "remainStation" to arrival.stopCount,
                "currStationNm" to area.stop(route.stops[arrival.bus.at])!!.name,
                "plateNo" to arrival.bus.number,
                "lowPlateTp" to if (arrival.bus.lowFloor) "Y" else "N"
            )
        }
    }
}
