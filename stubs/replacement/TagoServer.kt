// Part of the replacement for the bus information servers (see ReplacementServer): Tago's hosts.
package replacement

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.model.Area

/**
 * www.tsbis.kr, the one server of every area V2C hands to TagoDataProvider (TONGYEONG, JANGSEONG,
 * SHINAN, YEONGAM... any area with a tagoAdminID and a block in the data set). It answers form POSTs
 * with JSON arrays for the app's calls, which name only a station_id or route_id (looked up in all
 * those areas): `/station/getStationPassRoute.do`, `/station/getVehArriveList.do` (the nearest bus
 * of each route), `/station/getRouteStation.do`, `/veh/getRouteVehList.do` (each bus, keyed by the
 * station it heads for) and `/route/getRouteTimetable.do`; and with JSON objects for the scraper's
 * calls, which name an admin_id: `/route/getRouteList.do` (routes whose number holds
 * main_searchKeyword, 10 a page) and `/station/getWfsStation.do` (GeoJSON of the area's stops).
 * Unknown ids give an empty array (or an empty list/features).
 */
object TagoServer {
    private const val PAGE = 10

    fun register(hosts: MutableMap<String, ReplacementServer.Host>) {
        hosts["www.tsbis.kr"] = ReplacementServer.Host("utf-8") { request ->
            val stop = areas.values.firstNotNullOfOrNull { area -> area.stop(request.parameter("station_id"))?.let { area to it } }
            val route = areas.values.firstNotNullOfOrNull { area -> area.route(request.parameter("route_id"))?.let { area to it } }
            val admin = request.parameter("admin_id")?.toIntOrNull()?.let { areas[it] }
            val reply = when (request.path) {
                "/station/getStationPassRoute.do" -> array(stop?.let { (area, it) -> area.routesAt(it).map { r -> route(area, r) } })
                "/station/getVehArriveList.do" -> array(stop?.let { (area, it) -> area.arrivalsAt(it).map { arrival(area, it) } })
                "/station/getRouteStation.do" -> array(route?.let { (area, it) -> area.stopsOf(it).map { s -> station(s) } })
                "/veh/getRouteVehList.do" -> array(route?.let { (area, it) -> it.buses.map { bus -> vehicle(area, it, bus) } })
                "/route/getRouteTimetable.do" -> array(route?.let { (_, it) -> listOf(timetable(it)) })
                "/route/getRouteList.do" -> routeList(admin, request.parameter("main_searchKeyword").orEmpty(), request.parameter("pageIndex")?.toIntOrNull() ?: 1)
                "/station/getWfsStation.do" -> JsonObject().apply {
                    addProperty("type", "FeatureCollection")
                    add("features", JsonArray().apply { admin?.stops?.forEach { add(feature(it)) } })
                }
                else -> return@Host null
            }
            ReplacementServer.Reply(reply.toString(), "application/json")
        }
    }

    /** The data set's areas that tsbis serves, by admin id. */
    private val areas: Map<Int, AreaData> by lazy {
        Area.values().filter { it.tagoAdminID != null && it.name in DataSet.instance.areas }
            .associate { it.tagoAdminID!! to DataSet.area(it.name) }
    }

    private fun array(items: List<JsonObject>?) = JsonArray().apply { items.orEmpty().forEach { add(it) } }

    private fun name(area: AreaData, id: String) = area.stop(id)!!.name

    private fun route(area: AreaData, route: Route) = JsonObject().apply {
        addProperty("route_id", route.id)
        addProperty("route_nm", route.name)
        addProperty("route_ty_nm", route.type)
        addProperty("st_sta_knm", name(area, route.stops.first()))
        addProperty("ed_sta_knm", name(area, route.stops.last()))
        addProperty("route_ex", "${name(area, route.stops.first())} ~ ${name(area, route.stops.last())}")
    }

    /** A route's nearest bus: stops before the stop, minutes ("곧 도착" when it stands there) and where it is. */
    private fun arrival(area: AreaData, arrival: Arrival) = route(area, arrival.route).apply {
        addProperty("destination", name(area, arrival.route.stops.last()))
        addProperty("remain_sta_cnt", arrival.stopCount)
        addProperty("arr_info", if (arrival.seconds > 0) "${arrival.seconds / 60}분" else "곧 도착")
        addProperty("cur_station_nm", name(area, arrival.route.stops[arrival.bus.at]))
        addProperty("plate_no", arrival.bus.number)
    }

    private fun station(stop: Stop) = JsonObject().apply {
        addProperty("station_id", stop.id)
        addProperty("mobile_no", stop.shortId)
        addProperty("station_knm", stop.name)
        addProperty("coords_x", stop.longitude)
        addProperty("coords_y", stop.latitude)
    }

    /** A bus standing at stop `at` heads for the next one (the last stop when it stands at the end). */
    private fun vehicle(area: AreaData, route: Route, bus: Bus) = JsonObject().apply {
        val next = route.stops[minOf(bus.at + 1, route.stops.lastIndex)]
        addProperty("route_id", route.id)
        addProperty("plate_no", bus.number)
        addProperty("low_yn", if (bus.lowFloor) "Y" else "N")
        addProperty("cur_station_id", route.stops[bus.at])
        addProperty("next_station_id", next)
        addProperty("next_station_nm", name(area, next))
    }

    /**
     * Weekday times: first and last bus from the starting point, the same from the ending point
     * later by the trip (2 minutes a stop), the runs between first and last, and the interval.
     */
    private fun timetable(route: Route) = JsonObject().apply {
        fun minutes(time: String) = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()
        fun hhmm(minutes: Int) = "%02d%02d".format(minutes / 60 % 24, minutes % 60)
        val trip = (route.stops.size - 1) * DataSet.SECONDS_PER_STOP / 60
        val first = minutes(route.firstTime)
        val last = minutes(route.lastTime)
        addProperty("route_id", route.id)
        addProperty("oper_week", "평일")
        addProperty("oper_cnt", ((last - first) / route.interval + 1).toString())
        addProperty("st_first_tm", hhmm(first))
        addProperty("st_last_tm", hhmm(last))
        addProperty("ed_first_tm", hhmm(first + trip))
        addProperty("ed_last_tm", hhmm(last + trip))
        addProperty("min_head", "${route.interval}분")
        addProperty("max_head", "${route.interval}분")
    }

    /** The admin area's routes whose number holds the keyword, one page of them. */
    private fun routeList(area: AreaData?, keyword: String, page: Int): JsonObject {
        val found = area?.routes.orEmpty().filter { keyword in it.name }
        val lastPage = maxOf(1, (found.size + PAGE - 1) / PAGE)
        return JsonObject().apply {
            add("paginationInfo", JsonObject().apply {
                addProperty("currentPageNo", page)
                addProperty("recordCountPerPage", PAGE)
                addProperty("totalRecordCount", found.size)
                addProperty("lastPageNo", lastPage)
            })
            add("list", array(found.drop((page - 1) * PAGE).take(PAGE).map { route(area!!, it) }))
        }
    }

    private fun feature(stop: Stop) = JsonObject().apply {
        addProperty("type", "Feature")
        add("geometry", JsonObject().apply {
            addProperty("type", "Point")
            add("coordinates", JsonArray().apply { add(stop.longitude); add(stop.latitude) })
        })
        add("properties", station(stop))
    }
}
