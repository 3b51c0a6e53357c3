// Part of the replacement for the bus information servers (see ReplacementServer): Daejeon's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * traffic.daejeon.go.kr: POST requests under /web-service/api/v1/busInfo/ with a JSON body, each
 * answered with a JSON array (an empty one for an unknown stop or route).
 */
object DaejeonServer {
    private const val PREFIX = "/web-service/api/v1/busInfo/"

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["traffic.daejeon.go.kr"] = ReplacementServer.Host { request ->
            if (!request.path.startsWith(PREFIX)) return@Host null
            val body = runCatching { JsonParser.parseString(request.body).asJsonObject }.getOrNull() ?: JsonObject()
            fun field(name: String) = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val area = DataSet.area("DAEJEON")
            val reply = when (request.path.removePrefix(PREFIX)) {
                "getBusStationView" -> stationView(area, field("nodeId"))
                "getBusRouteUpRun" -> routeRun(area, field("routeCd"))
                // The data set's routes run one way only, so the return half is empty.
                "getBusRouteDownRun" -> JsonArray()
                "getBusRouteDetail" -> routeDetail(area, field("routeCd"))
                "getAllBusRoute" -> allRoutes(area, field("routeNo"), field("routeCd"))
                "getBusStation" -> stations(area, field("busstopNm"))
                "getBusStationDetail" -> stationDetail(area, field("nodeId"))
                else -> return@Host null
            }
            ReplacementServer.Reply(reply.toString())
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in pairs) when (value) {
            is Number -> addProperty(key, value)
            null -> add(key, com.google.gson.JsonNull.INSTANCE)
            else -> addProperty(key, value.toString())
        }
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    /** Every route through the stop (by nodeId), with the nearest bus's arrival text and stop count. */
    private fun stationView(area: AreaData, nodeId: String): JsonArray {
        val stop = area.stops.firstOrNull { it.id == nodeId } ?: return JsonArray()
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return array(area.routesAt(stop).map { route ->
            val arrival = arrivals[route.id]
            obj(
                "routeCd" to route.id,
                "routeNo" to route.name,
                "destination" to area.stop(route.stops.last())!!.name,
                "routeTp" to route.type,
                "arrInfo" to when {
                    arrival == null -> "정보없음"
                    arrival.stopCount == 0 -> "곧도착"
                    else -> "${arrival.seconds / 60}분"
                },
                "statusPos" to (arrival?.stopCount?.toString() ?: "")
            )
        })
    }

    /** The route's stops in order; a stop where a bus stands carries its number. */
    private fun routeRun(area: AreaData, routeCd: String): JsonArray {
        val route = area.route(routeCd) ?: return JsonArray()
        return array(area.stopsOf(route).mapIndexed { index, stop ->
            obj(
                "busstopId" to stop.shortId,
                "busstopNm" to stop.name,
                "gpsLati" to stop.latitude,
                "gpsLong" to stop.longitude,
                "carRegNo" to route.buses.firstOrNull { it.at == index }?.number
            )
        })
    }

    /** First and last times (HHmm) from both ends for every day, and the interval in minutes. */
    private fun routeDetail(area: AreaData, routeCd: String): JsonArray {
        val route = area.route(routeCd) ?: return JsonArray()
        val first = route.firstTime.replace(":", "")
        val last = route.lastTime.replace(":", "")
        val interval = route.interval.toString()
        return array(listOf(obj(
            "routeCd" to route.id, "routeNo" to route.name,
            "originStart" to first, "originEnd" to last,
            "originStartSat" to first, "originEndSat" to last,
            "originStartSun" to first, "originEndSun" to last,
            "turnStart" to first, "turnEnd" to last,
            "turnStartSat" to first, "turnEndSat" to last,
            "turnStartSun" to first, "turnEndSun" to last,
            "alloInterval" to interval, "alloIntervalSat" to interval, "alloIntervalSun" to interval
        )))
    }

    /** Routes whose number and code contain the ones asked for (empty asks for all). */
    private fun allRoutes(area: AreaData, routeNo: String, routeCd: String): JsonArray =
        array(area.routes.filter { routeNo in it.name && routeCd in it.id }.map { route ->
            obj(
                "routeCd" to route.id,
                "routeNo" to route.name,
                "origin" to area.stop(route.stops.first())!!.name,
                "lastStop" to area.stop(route.stops.last())!!.name,
                "routeTp" to route.type
            )
        })

    /** Stops whose name contains the one asked for (empty asks for all). */
    private fun stations(area: AreaData, name: String): JsonArray =
        array(area.stops.filter { name in it.name }.map { stationObject(it) })

    private fun stationDetail(area: AreaData, nodeId: String): JsonArray =
        array(listOfNotNull(area.stops.firstOrNull { it.id == nodeId }?.let { stationObject(it) }))

    private fun stationObject(stop: Stop) = obj(
        "nodeId" to stop.id,
        "busNodeId" to stop.shortId,
        "busstopNm" to stop.name,
        "gpsLati" to stop.latitude,
        "gpsLong" to stop.longitude
    )
}
