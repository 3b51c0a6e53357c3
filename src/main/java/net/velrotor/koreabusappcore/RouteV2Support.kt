/*
 * Adapts a route to the data provider registered for its area. Each request converts this route
 * with V2C.v2, calls the provider and converts the result back to v1 models, while the capability
 * flags come straight from the provider. The route type is translated on read for Gwangju and
 * stored untranslated on write.
 */
package net.velrotor.koreabusappcore

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.StaticValue
import java.io.UnsupportedEncodingException

internal class RouteV2Support : Route() {
    /**
     * Resolved from V2C.dataProviders on each access by the current area; it throws
     * IllegalStateException when the area has no provider.
     */
    private val dataProvider: DataProvider
        get() = V2C.dataProviders[area] ?:
            throw IllegalStateException("data provider is exists.")

    override val isSupportBusLocation: Boolean
        get() = dataProvider.isBusStopsArrivalInfosAvailable()

    override fun isBusStopListContainsBusLocations(): Boolean
            = dataProvider.isBusStopsContainsArrivalInfos()

    override fun requestBusStopList(context: KoreaBusContext): List<BusStop>
            = V2C.v1BusStops(dataProvider.loadBusStopsOf(V2C.v2(this)))
    /**
     * Bus locations come back as a stop list built from the route's arrival infos, converted by
     * the same v1BusStops as the plain stop list.
     */
    override fun requestBusLocations(context: KoreaBusContext): List<BusStop>
            = V2C.v1BusStops(dataProvider.loadArrivalInfosOf(V2C.v2(this)))
    @Throws(UnsupportedEncodingException::class, RouteException::class)
    override fun requestRouteInfo(context: KoreaBusContext): String?
            = V2C.v1RouteInfo(dataProvider.loadInfoOf(V2C.v2(this)))

    private fun transformRouteType(routeType: String): String
            = when (area) {
        // A type missing from the map is returned unchanged.
        Area.GWANGJU -> StaticValue.gwangjuRouteTypeMap[routeType] ?: routeType
        else -> routeType
    }

    /**
     * The getter translates on every read but the setter stores the raw value. In GWANGJU, setting
     * a code found in gwangjuRouteTypeMap reads back as the mapped value, not the one that was
     * set.
     */
    override var routeType: String?
        get() = super.routeType?.let { transformRouteType(it) }
        set(value) {
            super.routeType = value
        }
}
