// Part of the replacement for the bus information servers (see ReplacementServer): Seoul's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * m.bus.go.kr: GET requests under /mBus/bus/ answered with `{"error":{…},"resultList":[…]}`, every
 * value a string, computed from the SEOUL block of the data set.
 */
object SeoulServer {
    private val area get() = DataSet.area("SEOUL")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["m.bus.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when (request.path) {
                "/mBus/bus/getStationByUid.bms" -> reply(stationByUid(request.parameter("arsId")))
                "/mBus/bus/getRouteAndPos.bms" -> reply(routeAndPos(request.parameter("busRouteId")))
                "/mBus/bus/getRouteInfo.bms" -> reply(routeInfo(request.parameter("busRouteId")))
                "/mBus/bus/getBusRouteList.bms" -> reply(routeList(request.parameter("strSrch")))
                else -> null
            }
        }
    }

    /** The host's envelope; an empty result says so in its error block. */
    private fun reply(items: List<JsonObject>) = ReplacementServer.Reply(JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("errorCode", if (items.isEmpty()) "0004" else "0000")
            addProperty("errorMessage", if (items.isEmpty()) "결과가 없습니다." else "성공")
        })
        add("resultList", JsonArray().apply { items.forEach { add(it) } })
    }.toString())

    private fun item(vararg values: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in values) addProperty(key, value?.toString())
    }

    /** The text the host shows for a bus [stopCount] stops away, [seconds] from the stop. */
    private fun message(arrival: Pair<Int, Int>?): String = when {
        arrival == null -> "운행종료"
        arrival.first == 0 -> "곧 도착"
        else -> {
            val (stopCount, seconds) = arrival
            val time = if (seconds % 60 == 0) "${seconds / 60}분" else "${seconds / 60}분${seconds % 60}초"
            "${time}후[${stopCount}번째 전]"
        }
    }

    /** Every route through the stop with its first and second bus still to come (staOrd/sectOrd from 1). */
    private fun stationByUid(arsId: String?): List<JsonObject> {
        val stop = area.stop(arsId) ?: return emptyList()
        return area.routesAt(stop).map { route ->
            val index = route.stops.indexOf(stop.id)
            val coming = route.buses.filter { it.at <= index }.sortedByDescending { it.at }
            val values = mutableListOf<Pair<String, Any?>>(
                "stId" to stop.id, "arsId" to stop.shortId, "stNm" to stop.name,
                "busRouteId" to route.id, "rtNm" to route.name, "routeType" to route.type,
                "adirection" to area.stop(route.stops.last())!!.name,
                "staOrd" to index + 1,
                "firstTm" to route.firstTime.replace(":", ""), "lastTm" to route.lastTime.replace(":", ""),
                "term" to route.interval
            )
            for (n in 1..2) {
                val bus = coming.getOrNull(n - 1)
                val stopCount = bus?.let { index - it.at }
                val seconds = stopCount?.times(DataSet.SECONDS_PER_STOP)
                values += listOf(
                    "arrmsg$n" to message(bus?.let { stopCount!! to seconds!! }),
                    "traTime$n" to (seconds ?: 0),
                    "sectOrd$n" to (bus?.let { it.at + 1 } ?: 0),
                    "plainNo$n" to bus?.number.orEmpty(),
                    "busType$n" to if (bus?.lowFloor == true) 1 else 0
                )
            }
            item(*values.toTypedArray())
        }
    }

    /** The route's stops in order, each with the buses standing at it. */
    private fun routeAndPos(routeID: String?): List<JsonObject> {
        val route = area.route(routeID) ?: return emptyList()
        return area.stopsOf(route).mapIndexed { index, stop ->
            item(
                "busRouteId" to route.id, "busRouteNm" to route.name, "routeType" to route.type,
                "seq" to index + 1, "station" to stop.id, "stationNo" to stop.shortId, "stationNm" to stop.name,
                "gpsX" to stop.longitude, "gpsY" to stop.latitude
            ).apply {
                add("vehList", JsonArray().apply {
                    route.buses.filter { it.at == index }.forEach { bus ->
                        add(item("plainNo" to bus.number, "busType" to if (bus.lowFloor) 1 else 0, "isFullFlag" to 0))
                    }
                })
            }
        }
    }

    /** The route's ends, interval, running hours and company (times "HH:MM~HH:MM(평일)"). */
    private fun routeInfo(routeID: String?): List<JsonObject> {
        val route = area.route(routeID) ?: return emptyList()
        val stops = area.stopsOf(route)
        return listOf(item(
            "busRouteId" to route.id, "busRouteNm" to route.name, "routeType" to route.type,
            "stStationNm" to stops.first().name, "edStationNm" to stops.last().name,
            "term_all" to "${route.interval}분(평일)",
            "tm_all" to "${route.firstTime}~${route.lastTime}(평일)",
            "corpNm" to "${route.company} ${route.phone}"
        ))
    }

    /** Routes whose number contains the search text. */
    private fun routeList(text: String?): List<JsonObject> =
        area.routes.filter { !text.isNullOrEmpty() && text in it.name }.map { route ->
            val stops = area.stopsOf(route)
            item(
                "busRouteId" to route.id, "busRouteNm" to route.name, "routeType" to route.type,
                "stStationNm" to stops.first().name, "edStationNm" to stops.last().name,
                "term" to route.interval, "corpNm" to route.company
            )
        }
}
