// Part of the replacement for the bus information servers (see ReplacementServer): Ulsan's and Gimcheon's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The mpng server software, used by its.ulsan.kr (`/mpng/getList.json`) and bus.gimcheon.go.kr
 * (`/mpng/getList`): every call is a POST of a JSON body naming a serviceName and a methodName (at
 * the top for Gimcheon, under "postData" with the filters under "record" for Ulsan), answered with
 * `{"rows":[…],"total":n}` (no rows for an unknown stop or route; an unknown call gets the
 * server's error object and status 500).
 */
object UlsanServer {
    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["its.ulsan.kr"] = Mpng.host("/mpng/getList.json") { call -> Ulsan.answer(call) }
        hosts["bus.gimcheon.go.kr"] = Mpng.host("/mpng/getList") { call -> Gimcheon.answer(call) }
    }

    /** What the two hosts share: the call's form, the reply's form, rows and timetables. */
    private object Mpng {
        /** One call: service and method, and every field of the body flattened into [fields]. */
        class Call(val service: String, val method: String, val fields: Map<String, String>) {
            operator fun get(name: String): String? = fields[name]
        }

        fun host(path: String, answer: (Call) -> List<JsonObject>?) = ReplacementServer.Host("utf-8") { request ->
            if (request.path != path || request.method != "POST") return@Host null
            val body = runCatching { JsonParser.parseString(request.body).asJsonObject }.getOrNull() ?: JsonObject()
            val fields = mutableMapOf<String, String>()
            // Ulsan: postData {serviceName, methodName, …} and record {…}; Gimcheon: one flat object
            for (part in listOf(body, body.obj("postData"), body.obj("record"))) {
                for ((key, value) in part?.entrySet().orEmpty()) value.text()?.let { fields[key] = it }
            }
            val call = Call(fields["serviceName"].orEmpty(), fields["methodName"].orEmpty(), fields)
            val rows = answer(call)
                ?: return@Host ReplacementServer.Reply(row("result" to "fail", "message" to "unknown method ${call.service}.${call.method}").toString(), status = 500)
            ReplacementServer.Reply(JsonObject().apply {
                add("rows", JsonArray().apply { rows.forEach { add(it) } })
                addProperty("total", rows.size)
            }.toString())
        }

        private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

        /** A field's text: a primitive as is, a record filter like `[{"value":"x"}]` as its value. */
        private fun JsonElement.text(): String? = when {
            isJsonPrimitive -> asString
            isJsonArray -> asJsonArray.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.get("value")?.takeIf { it.isJsonPrimitive }?.asString
            else -> null
        }

        fun row(vararg values: Pair<String, Any?>) = JsonObject().apply {
            for ((key, value) in values) when (value) {
                null -> {}
                is Number -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }

        /** The route's departures, every interval from the first time, closed by the last time. */
        fun departures(route: Route): List<Int> {
            fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
            val (first, last) = minutes(route.firstTime) to minutes(route.lastTime)
            val times = (first..last step route.interval.coerceAtLeast(1)).toMutableList()
            if (times.last() != last) times += last
            return times
        }

        fun hhmm(minutes: Int, separator: String = "") = "%02d%s%02d".format(minutes / 60, separator, minutes % 60)

        /** The first bus standing at each index of the route's stops. */
        fun busesAt(route: Route): Map<Int, Bus> = route.buses.groupBy { it.at }.mapValues { it.value.first() }
    }

    /** its.ulsan.kr: lower-case keys, ids as numbers. */
    private object Ulsan {
        private val area get() = DataSet.area("ULSAN")

        /** The fixed attributes of the data set's routes (one direction, ordinary class). */
        private const val DIRECTION = "1"
        private const val CLASS = 0

        fun answer(call: Mpng.Call): List<JsonObject>? = when ("${call.service}.${call.method}") {
            "routeStationService.getRouteStationList" -> routesAt(call["bnodeId"])
            "routeStationService.getGridList" -> stopsOf(call["routeId"])
            "routeBusService.getBusTimeInfo" -> timetable(call)
            "routeService.getGridList" -> routes(call["routeNm"].orEmpty())
            else -> null
        }

        private fun Route.row(vararg more: Pair<String, Any?>) = Mpng.row(
            "brtid" to id.toLong(),
            "brtno" to name,
            "brttype" to type,
            "brtdirection" to DIRECTION,
            "brtclass" to CLASS,
            "stopstname" to area.stop(stops.first())!!.name,
            "stopedname" to area.stop(stops.last())!!.name,
            *more
        )

        /**
         * The routes through the stop (by its service number): the nearest bus's stops and seconds
         * away, or, with no bus on its way, the first departure as the scheduled start (bopStat 1,
         * remainStop 1, remainTime HHMM as a number).
         */
        private fun routesAt(bnodeId: String?): List<JsonObject> {
            val stop = area.stop(bnodeId) ?: return emptyList()
            val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
            return area.routesAt(stop).map { route ->
                val arrival = arrivals[route.id]
                route.row(
                    "brtId" to route.id.toLong(),
                    "brtname" to route.name,
                    "bnodeId" to stop.shortId.toLong(),
                    "bopStat" to if (arrival == null) 1 else 0,
                    "remainStop" to (arrival?.stopCount ?: 1),
                    "remainTime" to (arrival?.seconds ?: Mpng.hhmm(Mpng.departures(route).first()).toInt()),
                    "busno" to arrival?.bus?.number
                )
            }
        }

        /** The route's stops in order, each with the number of the bus standing there, if any. */
        private fun stopsOf(routeId: String?): List<JsonObject> {
            val route = area.route(routeId) ?: return emptyList()
            val buses = Mpng.busesAt(route)
            return area.stopsOf(route).mapIndexed { index, stop ->
                Mpng.row(
                    "brtid" to route.id.toLong(),
                    "pntSqno" to index + 1,
                    "stopid" to stop.id.toLong(),
                    "stopserviceid" to stop.shortId.toLong(),
                    "stopname" to stop.name,
                    "stopx2" to stop.longitude,
                    "stopy2" to stop.latitude,
                    "busno" to buses[index]?.number
                )
            }
        }

        /** The route's departures (bttStarttime HHMM) on the day asked (2 weekday, 7 Saturday, 1 Sunday). */
        private fun timetable(call: Mpng.Call): List<JsonObject> {
            val route = area.route(call["brtId"])?.takeIf { it.name == call["brtNo"] } ?: return emptyList()
            if (call["bttDirection"] != DIRECTION || call["dywkVal"] !in listOf("1", "2", "7")) return emptyList()
            return Mpng.departures(route).mapIndexed { index, minutes ->
                Mpng.row("brtId" to route.id.toLong(), "brtNo" to route.name, "bttSeq" to index + 1, "dywkVal" to call["dywkVal"]!!.toInt(), "bttStarttime" to Mpng.hhmm(minutes))
            }
        }

        /** Routes whose number contains the word asked (all for ""), by number. */
        private fun routes(word: String): List<JsonObject> =
            area.routes.filter { word in it.name }.sortedBy { it.name }.map { it.row() }
    }

    /** bus.gimcheon.go.kr: upper-case keys, every value as text. */
    private object Gimcheon {
        private val area get() = DataSet.area("GIMCHEON")

        fun answer(call: Mpng.Call): List<JsonObject>? = when ("${call.service}.${call.method}") {
            "mapDetailBusiness.getList" -> stopsOf(call["routeId"])
            "mapBusiness.getBusPositionList" -> positions(call["routeId"])
            "mapBusiness.getPassBusInfoList" -> routesAt(call["stationId"])
            "mapBusiness.clickBusList" -> arrivalsAt(call["stationId"])
            "mapBusiness.getDetailList" -> detail(call["routeId"])
            "mapBusiness.getList" -> when {
                "stationNm" in call.fields -> stops(call["stationId"].orEmpty(), call["stationNm"].orEmpty())
                else -> routes(call["routeNm"].orEmpty())
            }
            else -> null
        }

        private fun Route.row(vararg more: Pair<String, Any?>) = Mpng.row(
            "ROUTE_ID" to id,
            "ROUTE_NAME" to name,
            "ROUTE_NAME_ORI" to name,
            "ST_STOP_NAME" to area.stop(stops.first())!!.name,
            "ED_STOP_NAME" to area.stop(stops.last())!!.name,
            *more
        )

        private fun Stop.row(vararg more: Pair<String, Any?>) = Mpng.row(
            "STOP_ID" to id,
            "STOP_KNAME" to name,
            "LOCAL_X" to longitude.toString(),
            "LOCAL_Y" to latitude.toString(),
            *more
        )

        /** The route's stops in order. */
        private fun stopsOf(routeId: String?): List<JsonObject> {
            val route = area.route(routeId) ?: return emptyList()
            return area.stopsOf(route).mapIndexed { index, stop ->
                stop.row("ROUTE_ID" to route.id, "STOP_ORD" to (index + 1).toString(), "MOBI_NUM" to stop.shortId)
            }
        }

        /** One row a bus: the stop it stands at (END_LOCATION_ID), its plate and low floor. */
        private fun positions(routeId: String?): List<JsonObject> {
            val route = area.route(routeId) ?: return emptyList()
            return route.buses.map { bus ->
                Mpng.row(
                    "ROUTE_ID" to route.id,
                    "END_LOCATION_ID" to route.stops[bus.at],
                    "END_LOCATION_NAME" to area.stop(route.stops[bus.at])!!.name,
                    "PLATE_NO" to bus.number,
                    "LOW_PLATE" to if (bus.lowFloor) "Y" else "N",
                    "STATE_CD_NM" to if (bus.at == 0) "기점대기" else "운행중"
                )
            }
        }

        /** The routes through the stop (by its id). */
        private fun routesAt(stationId: String?): List<JsonObject> {
            val stop = area.stops.firstOrNull { it.id == stationId } ?: return emptyList()
            return area.routesAt(stop).map { it.row("STATION_ID" to stop.id) }
        }

        /**
         * The routes through the stop, each with the nearest bus: station = stops away (a number) and
         * PREDICT_TIME_nn = seconds to run nn stops, for nn up to station (no station with no bus).
         */
        private fun arrivalsAt(stationId: String?): List<JsonObject> {
            val stop = area.stops.firstOrNull { it.id == stationId } ?: return emptyList()
            val arrivals = area.arrivalsAt(stop).associateBy { it.route.id }
            return area.routesAt(stop).map { route ->
                val arrival = arrivals[route.id]
                route.row("STATION_ID" to stop.id).apply {
                    if (arrival != null) {
                        addProperty("station", arrival.stopCount)
                        addProperty("PLATE_NO", arrival.bus.number)
                        for (count in 0..arrival.stopCount) {
                            addProperty("PREDICT_TIME_%02d".format(count), count * DataSet.SECONDS_PER_STOP)
                        }
                    }
                }
            }
        }

        /** The route's company and first/last departures (HH:MM), the same on weekdays and holidays. */
        private fun detail(routeId: String?): List<JsonObject> {
            val route = area.route(routeId) ?: return emptyList()
            val departures = Mpng.departures(route)
            val (first, last) = Mpng.hhmm(departures.first(), ":") to Mpng.hhmm(departures.last(), ":")
            return listOf(route.row(
                "COMPANY_NAME" to route.company,
                "COMPANY_TEL" to route.phone,
                "SWEEKDAY" to first, "EWEEKDAY" to last,
                "SHOLIDAY" to first, "EHOLIDAY" to last,
                "INTERVAL" to route.interval.toString()
            ))
        }

        /** Routes whose name contains the word asked (all for ""); BRT_ID is the route's number. */
        private fun routes(word: String): List<JsonObject> =
            area.routes.filter { word in it.name }.map { it.row("BRT_ID" to it.name) }

        /** Stops whose id and name contain the words asked (all for ""). */
        private fun stops(id: String, name: String): List<JsonObject> =
            area.stops.filter { id in it.id && name in it.name }.map { it.row("STOP_SERVICEID" to it.shortId, "MOBI_NUM" to it.shortId) }
    }
}
