// Part of the replacement for the bus information servers (see ReplacementServer): the data set
// that every replaced host answers from, the one the app database is made from too.
package replacement

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

class Stop(val id: String, val shortId: String, val name: String, val latitude: Double, val longitude: Double, val direction: String?)

class Bus(val number: String, val at: Int, val lowFloor: Boolean = false)

/** A route runs through [stops] (ids, in order); each bus stands at the stop of index [Bus.at]. */
class Route(
    val id: String,
    val name: String,
    val type: String,
    val stops: List<String>,
    val buses: List<Bus>,
    val firstTime: String,
    val lastTime: String,
    val interval: Int,
    val company: String,
    val phone: String
)

/** A bus on its way to a stop: [stopCount] stops before it. */
class Arrival(val route: Route, val bus: Bus, val stopCount: Int) {
    val seconds: Int get() = stopCount * DataSet.SECONDS_PER_STOP
}

class AreaData(val stops: List<Stop>, val routes: List<Route>) {
    fun stop(id: String?): Stop? = stops.firstOrNull { it.id == id || it.shortId == id }
    fun route(id: String?): Route? = routes.firstOrNull { it.id == id }
    fun stopsOf(route: Route): List<Stop> = route.stops.map { stop(it)!! }
    fun routesAt(stop: Stop): List<Route> = routes.filter { stop.id in it.stops }

    /** The nearest bus of each route that has not passed [stop], nearest first. */
    fun arrivalsAt(stop: Stop): List<Arrival> = routesAt(stop).mapNotNull { route ->
        val index = route.stops.indexOf(stop.id)
        route.buses.filter { it.at <= index }.maxByOrNull { it.at }?.let { Arrival(route, it, index - it.at) }
    }.sortedBy { it.stopCount }
}

class DataSet(val configuration: JsonObject, val areas: Map<String, AreaData>) {
    companion object {
        const val SECONDS_PER_STOP = 120

        val instance: DataSet by lazy {
            File(System.getProperty("user.dir"), "src/main/db/areas.json").reader().use { Gson().fromJson(it, DataSet::class.java) }
        }

        fun area(name: String): AreaData = instance.areas.getValue(name)
    }
}
