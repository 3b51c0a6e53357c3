/*
 * Gives the core model request methods access to cached stops and routes, a database reload of an
 * item, and string resources.
 */
package net.velrotor.incheonbuscore

import net.velrotor.incheonbuscore.model.BaseInfo
import net.velrotor.incheonbuscore.model.BusStop
import net.velrotor.incheonbuscore.model.Route

interface KoreaBusContext {
    fun loadCachedBusStops(route: Route): List<BusStop>
    fun loadCachedRoutes(busStop: BusStop): List<Route>
    fun reloadFromDatabase(baseInfo: BaseInfo): BaseInfo
    fun getString(resId: Int): String
    fun e(e: Throwable, item: BaseInfo)
}
