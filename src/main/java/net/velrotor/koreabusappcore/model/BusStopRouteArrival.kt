/*
 * Pairs one bus stop with one route as a single item whose area, validity, equality, hash, merge,
 * clone and cleanup all defer to the two parts. Its title joins both parts, its contents come from
 * the route, and assigning its own database id resets both parts' ids to 0.
 */
package net.velrotor.koreabusappcore.model

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.utility.isNotEmpty

class BusStopRouteArrival(var busStop: BusStop, var route: Route): BaseInfo() {
    /**
     * Zeroed ids keep the parts from matching stored stops or routes by database id, and make the
     * stop's childrenCacheIdentifier null.
     */
    override var _id: Long?
        get() = super._id
        set(value) {
            super._id = value
            route._id = 0
            busStop._id = 0
        }

    // the area always follows the bus stop, so assignments are ignored
    override var area: Area
        get() = busStop.area
        set(value) {

        }

    /**
     * Merges part by part; items of another type are ignored.
     */
    override fun merge(newItem: BaseInfo) {
        (newItem as? BusStopRouteArrival)?.let {
            busStop.merge(it.busStop)
            route.merge(it.route)
        }
    }

    override val isValid: Boolean get() {
        return route.isValid && busStop.isValid
    }

    override fun equals(other: Any?): Boolean {
        return (other as? BusStopRouteArrival)?.let {
            // Both parts must match, so the hash below mixes both.
            busStop == it.busStop && route == it.route
        }?: super.equals(other)
    }

    /**
     * The inherited clone shares the part references, so each is replaced by its own clone.
     */
    public override fun clone(): Any {
        return (super.clone() as BusStopRouteArrival).also { instance ->
            instance.busStop = this.busStop.clone() as BusStop
            instance.route = this.route.clone() as Route
        }
    }

    override val type: Type
        get() = Type.ARRIVAL_INFO

    override val title: String
        get() {
            if (String.isNotEmpty(bookmarkName)) {
                return bookmarkName?: ""
            }

            // Joins the non-empty stop and route titles, for example Stop - Route, or shows just
            // one when the other is empty.
            return mutableListOf <String> ().also { titles ->
                busStop.title.let { if (String.isNotEmpty(it)) titles.add(it) }
                route.title.let { if (String.isNotEmpty(it)) titles.add(it) }
            }.joinToString(" - ")
        }

    override val subtitle: String
        get() {
            return ""
        }

    override val contents: List <Content>
        get() {
            val routeContents = route.contents
            // Without route contents, a single neutral placeholder item is shown instead.
            if (!routeContents.isNullOrEmpty()) {
                return routeContents
            }

            return listOf(object: Content {
                override val text: String
                    get() = "클릭하여 도착정보 조회"

                override val style: Content.Style
                    get() = Content.Style.NEUTRAL
            })
        }

    override fun hashCode(): Int {
        // For part hashes 2 and 5 the result is 2 * 31 + 5 = 67.
        var result = busStop.hashCode()
        result *= 31
        result += route.hashCode()

        return result
    }

    override val childrenCacheIdentifier: String?
        get() = null

    override fun clearTemporaryValues() {
        busStop.clearTemporaryValues()
        route.clearTemporaryValues()
    }
}
