// Part of the replacement for the bus information servers (see ReplacementServer): Daegu's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalTime
import java.time.ZoneId

/**
 * businfo.daegu.go.kr (port 8095): GET requests under /dbms_web_api/, each answered with a JSON
 * object `{"header": {...}, "body": ...}`. The data set's routes run one way, so every stop and bus
 * has moveDir "1" (forward). Unknown stops and routes give an empty body (or a null one for route
 * information) with a failing header.
 */
object DaeguServer {
    private const val PREFIX = "/dbms_web_api/"

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["businfo.daegu.go.kr"] = ReplacementServer.Host { request ->
            if (!request.path.startsWith(PREFIX)) return@Host null
            val area = DataSet.area("DAEGU")
            val path = request.path.removePrefix(PREFIX)
            val body: JsonElement? = when {
                path.startsWith("realtime/arr2/") -> arrivals(area, path.removePrefix("realtime/arr2/"))
                path == "bs/route" -> area.route(request.parameter("routeId"))?.let { stops(area, it) }
                path == "bs/position" -> area.route(request.parameter("routeId"))?.let { positions(area, it) }
                path == "route/info" -> area.route(request.parameter("routeId"))?.let { info(area, it) }
                path == "route/search" -> search(area, request.parameter("searchText").orEmpty())
                else -> return@Host null
            }
            val found = body != null
            val empty: JsonElement = if (path == "route/info") JsonNull.INSTANCE else if (path.startsWith("realtime/")) obj("list" to JsonArray()) else JsonArray()
            ReplacementServer.Reply(JsonObject().apply {
                add("header", obj("success" to found, "resultCode" to if (found) "0000" else "9999", "resultMsg" to if (found) "정상" else "데이터가 없습니다."))
                add("body", body ?: empty)
            }.toString())
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in pairs) when (value) {
            null -> {}
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun note(area: AreaData, route: Route) = "${area.stop(route.stops.last())!!.name}방면"

    /**
     * The stop's routes grouped by number, each with the nearest bus: its stop gap, the stop it
     * stands at, and the arrival text ("곧 도착", "전", "전전" or minutes at 2 minutes a stop). A
     * route with no bus before the stop waits at its first stop (bsGap 9999).
     */
    private fun arrivals(area: AreaData, stopId: String): JsonObject? {
        val stop = area.stop(stopId) ?: return null
        val nearest = area.arrivalsAt(stop).associateBy { it.route.id }
        val byNumber = area.routesAt(stop).groupBy { it.name }
        return obj("list" to array(byNumber.map { (number, routes) ->
            obj("routeNo" to number, "arrList" to array(routes.map { route ->
                val arrival = nearest[route.id]
                val common = arrayOf<Pair<String, Any?>>("routeId" to route.id, "routeNo" to route.name, "moveDir" to "1", "routeNote" to note(area, route))
                if (arrival == null) {
                    obj(*common, "bsNm" to area.stop(route.stops.first())!!.name, "arrState" to "기점출발예정", "bsGap" to 9999)
                } else {
                    obj(
                        *common,
                        "bsNm" to area.stop(route.stops[arrival.bus.at])!!.name,
                        "arrState" to when (arrival.stopCount) {
                            0 -> "곧 도착"
                            1 -> "전"
                            2 -> "전전"
                            else -> "${arrival.seconds / 60}분"
                        },
                        "bsGap" to arrival.stopCount,
                        "vhcNo2" to arrival.bus.number,
                        "busTCd2" to if (arrival.bus.lowFloor) "D" else "N"
                    )
                }
            }))
        }))
    }

    /** The route's stops in order (seq from 1), all in the forward direction. */
    private fun stops(area: AreaData, route: Route) = array(area.stopsOf(route).mapIndexed { index, stop ->
        obj(
            "bsId" to stop.id, "wincId" to stop.shortId, "bsNm" to stop.name,
            "lat" to stop.latitude, "lng" to stop.longitude, "seq" to index + 1, "moveDir" to "1"
        )
    })

    /** One entry per bus: the stop it stands at, and arTime, when it reached that stop (now, HHmmss as a number). */
    private fun positions(area: AreaData, route: Route): JsonArray {
        val now = LocalTime.now(ZoneId.of("Asia/Seoul"))
        val arTime = now.hour * 10000 + now.minute * 100 + now.second
        return array(route.buses.map { bus ->
            obj(
                "vhcNo" to bus.number, "busTCd2" to if (bus.lowFloor) "D" else "N",
                "arTime" to arTime, "moveDir" to "1", "bsId" to route.stops[bus.at], "routeId" to route.id
            )
        })
    }

    /** Its end stops, the interval (weekdays and holidays alike) and its company. */
    private fun info(area: AreaData, route: Route) = obj(
        "routeId" to route.id, "routeNo" to route.name,
        "stNm" to area.stop(route.stops.first())!!.name,
        "edNm" to area.stop(route.stops.last())!!.name,
        "avgTm" to "평일 ${route.interval}분,휴일 ${route.interval}분",
        "comNm" to route.company
    )

    /** Routes whose number contains the search text. */
    private fun search(area: AreaData, text: String) = array(area.routes.filter { text in it.name }.map { route ->
        obj("routeId" to route.id, "routeNo" to route.name, "routeNote" to note(area, route), "routeTCd" to route.type)
    })
}
