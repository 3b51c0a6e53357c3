// Part of the replacement for the bus information servers (see ReplacementServer): Gyeongsan's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import osm.GeoPoint
import osm.GeoTrans

/**
 * its.gbgs.go.kr (Gyeongsan ITS): form POSTs under /bus/, each answered with a JSON object whose
 * "result" holds the lists (empty lists for an unknown stop or route). Stops have one id (BUSSTOPID)
 * and NGIS (central belt TM) coordinates; a route's stops come as the forward direction.
 */
object GyeongsanServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["its.gbgs.go.kr"] = ReplacementServer.Host { request ->
            val area = DataSet.area("GYEONGSAN")
            fun p(name: String) = request.parameter(name).orEmpty()
            val result = when (request.path.trimEnd('/')) {
                "/bus/getBusLineList" -> when (p("type")) {
                    "busstation" -> atStop(area, area.stop(p("value1")))
                    else -> JsonObject().apply { add("busLineList", array(area.routes.filter { p("value1") in it.name }.map { line(area, it) })) }
                }
                "/bus/getBusLineNodeList" -> nodes(area, area.route(p("BUSLINEID")))
                "/bus/getBusLineInfo" -> array(listOfNotNull(area.route(p("p_BusLineID"))?.let { info(area, it) }))
                "/bus/getBusstopList" -> array(area.stops.filter { p("BUSSTOPID").isEmpty() || it.id == p("BUSSTOPID") }.map { stop ->
                    val tm = GeoTrans.convert(GeoTrans.GEO, GeoTrans.TM, GeoPoint(stop.longitude, stop.latitude))
                    obj("BUSSTOPID" to stop.id, "BUSSTOPNAME" to stop.name, "NGISX" to tm.x, "NGISY" to tm.y)
                })
                else -> return@Host null
            }
            ReplacementServer.Reply(JsonObject().apply { add("result", result) }.toString())
        }
    }

    private fun obj(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        for ((key, value) in pairs) if (value is Number) addProperty(key, value) else addProperty(key, value.toString())
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun side(area: AreaData, route: Route) = area.stop(route.stops.last())!!.name + " 방면"

    /** A route line: kind code "01" (경산) made from the data set's type, number, id, direction. */
    private fun line(area: AreaData, route: Route) = obj(
        "BUSLINEKINDCD" to route.type.padStart(2, '0'), "BUSLINENO" to route.name,
        "BUSLINEID" to route.id, "BUSLINESIDE" to side(area, route)
    )

    /** The routes through the stop, and the nearest bus of each: "전" when it stands there, else minutes. */
    private fun atStop(area: AreaData, stop: Stop?) = JsonObject().apply {
        add("busLineList", array(stop?.let { area.routesAt(it) }.orEmpty().map { line(area, it) }))
        add("busArriveList", array(stop?.let { area.arrivalsAt(it) }.orEmpty().map { arrival ->
            obj(
                "BUSLINENO" to arrival.route.name + if (arrival.bus.lowFloor) "(저상)" else "",
                "TIMEGAP" to if (arrival.stopCount == 0) "전" else "${arrival.seconds / 60}분",
                "NOWBUSSTOPNAME" to area.stop(arrival.route.stops[arrival.bus.at])!!.name
            )
        }))
    }

    /** The route's stops (NODEORDER from 1) and its buses (NODER, the stop they stand at; type D low floor). */
    private fun nodes(area: AreaData, route: Route?) = JsonObject().apply {
        val stops = route?.let { area.stopsOf(it) }.orEmpty()
        add("forwardStation", array(stops.mapIndexed { index, stop -> obj("BUSSTOPID" to stop.id, "BUSSTOPNAME" to stop.name, "NODEORDER" to index + 1) }))
        add("reverseStation", JsonArray())
        add("forwardPosition", array(route?.buses.orEmpty().map { bus ->
            obj("NODER" to bus.at + 1, "CARNO" to bus.number, "BUSTYPE" to if (bus.lowFloor) "D" else "N", "BUSSTOPID" to route!!.stops[bus.at])
        }))
        add("reversePosition", JsonArray())
    }

    /** Ends, direction, length (km along the stops) and a note with company, phone, times and interval. */
    private fun info(area: AreaData, route: Route): JsonObject {
        val stops = area.stopsOf(route)
        val km = stops.zipWithNext { a, b ->
            val dy = (b.latitude - a.latitude) * 111.0
            val dx = (b.longitude - a.longitude) * 111.0 * Math.cos(Math.toRadians(a.latitude))
            Math.sqrt(dx * dx + dy * dy)
        }.sum()
        return obj(
            "STARTBUSSTOPNAME" to stops.first().name, "ENDBUSSTOPNAME" to stops.last().name,
            "BUSLINESIDE" to side(area, route), "BUSLINEDISTANCE" to Math.round(km * 10) / 10.0,
            "BUSLINEDESC" to "${route.company} ${route.phone}, 첫차 ${route.firstTime}, 막차 ${route.lastTime}, 배차간격 ${route.interval}분"
        )
    }
}
