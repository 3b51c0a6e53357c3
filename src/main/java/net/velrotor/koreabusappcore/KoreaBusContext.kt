/*
 * Callbacks that the model classes use on the host: string lookup by resource id, cached routes
 * and stops, reloading an item from the database, and error reporting.
 */
package net.velrotor.koreabusappcore

import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route

interface KoreaBusContext {
    fun getString(resId: Int): String

    fun loadCachedRoutes(busStop: BusStop): List<Route>
    fun loadCachedBusStops(route: Route): List<BusStop>

    fun reloadFromDatabase(baseInfo: BaseInfo): BaseInfo?

    fun e(e: Throwable, item: BaseInfo)
}
