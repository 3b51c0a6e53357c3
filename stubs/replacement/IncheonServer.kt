// Part of the replacement for the bus information servers (see ReplacementServer): Incheon's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * bus.incheon.go.kr: form posts under /inq/ answered with JSON objects whose values are strings
 * (coordinates are numbers), computed from the INCHEON block of the data set.
 */
object IncheonServer {
    private val area get() = DataSet.area("INCHEON")

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["bus.incheon.go.kr"] = ReplacementServer.Host("utf-8") { request ->
            when (request.path) {
                "/inq/selectArrivalInfoList.do" -> reply("resultList", arrivals(request.parameter("bstopid")))
                "/inq/selectRouteDetailInfo.do" -> routeDetail(request.parameter("routeid"))
                "/inq/selectRouteSearchList.do" -> reply("routeList", search(request.parameter("searchWord")))
                else -> null
            }
        }
    }

    private fun reply(key: String, list: JsonArray) =
        ReplacementServer.Reply(JsonObject().apply { add(key, list) }.toString())

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun item(vararg values: Pair<String, Any?>) = JsonObject().apply {
        for ((key, value) in values) when (value) {
            is Number -> addProperty(key, value)
            else -> addProperty(key, value?.toString())
        }
    }

    /** Every route through the stop, with the nearest bus that has not passed it, if any. */
    private fun arrivals(stopID: String?): JsonArray {
        val stop = area.stop(stopID) ?: return JsonArray()
        val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
        return array(area.routesAt(stop).map { route ->
            val arrival = arrivals[route.id]
            item(
                "routeid" to route.id,
                "routeno" to route.name,
                "routetpcd" to route.type,
                "bstopid" to stop.id,
                // where the bus is now
                "bstopnm" to arrival?.let { area.stop(route.stops[it.bus.at])!!.name }.orEmpty(),
                "arrplantm" to arrival?.let { (it.seconds / 60).toString() }.orEmpty(),
                "rest_bstopcnt" to arrival?.stopCount?.toString().orEmpty(),
                "dircd" to stop.direction,
                "carregno" to arrival?.bus?.number.orEmpty(),
                "lowtpcd" to if (arrival?.bus?.lowFloor == true) "1" else "0",
                "congestion" to "255",
                "remaind_seat" to "255"
            )
        })
    }

    /** The route's stops in order (pathseq from 1) and its buses at the pathseq of their stop. */
    private fun routeDetail(routeID: String?): ReplacementServer.Reply {
        val route = area.route(routeID)
        val stops = route?.let { area.stopsOf(it) }.orEmpty()
        return ReplacementServer.Reply(JsonObject().apply {
            add("viaStopList", array(stops.mapIndexed { index, stop ->
                item(
                    "routeid" to route!!.id,
                    "pathseq" to (index + 1).toString(),
                    "bstopid" to stop.id,
                    "short_bstopid" to stop.shortId,
                    "nodenm" to stop.name,
                    "lng" to stop.longitude,
                    "lat" to stop.latitude
                )
            }))
            add("busLocList", array(route?.buses.orEmpty().map { bus ->
                item(
                    "routeid" to route!!.id,
                    "pathseq" to (bus.at + 1).toString(),
                    "bstopid" to route.stops[bus.at],
                    "carregno" to bus.number,
                    "lowtpcd" to if (bus.lowFloor) "1" else "0",
                    "congestion" to "255",
                    "remaind_seat" to "255"
                )
            }))
        }.toString())
    }

    /** Routes whose number contains the search word, with the route's own details. */
    private fun search(word: String?): JsonArray = array(area.routes.filter { !word.isNullOrEmpty() && word in it.name }.map { route ->
        val stops = area.stopsOf(route)
        item(
            "routeid" to route.id,
            "routeno" to route.name,
            "routetpcd" to route.type,
            "originbstopkr" to stops.first().name,
            "destbstopkr" to stops.last().name,
            "first_tm" to route.firstTime.replace(":", ""),
            "last_tm" to route.lastTime.replace(":", ""),
            "day_busdispt" to route.interval.toString(),
            "compnm" to route.company,
            "telephone" to route.phone
        )
    })
}
