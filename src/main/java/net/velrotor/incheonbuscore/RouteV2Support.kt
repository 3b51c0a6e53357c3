/*
 * A Route that loads its bus stops, bus locations and info text through a DataProvider chosen by
 * area from V2C.dataProviders. Values are converted with V2C in both directions, and error throws
 * when the area has no provider. The capability flags are read from the same provider. Reading
 * routeType translates Gwangju type codes, while assigning it stores the raw value.
 */
package net.velrotor.incheonbuscore

import java.io.UnsupportedEncodingException

import net.velrotor.incheonbuscore.model.BusStop
import net.velrotor.incheonbuscore.model.Route
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.StaticValue

class RouteV2Support : Route() {

    private val dataProvider: DataProvider
        get() = V2C.dataProviders[area] ?: error("data provider is exists.")

    override val isSupportBusLocation: Boolean
        get() = dataProvider.isBusStopsArrivalInfosAvailable

    override val isBusStopListContainsBusLocations: Boolean
        get() = dataProvider.isBusStopsContainsArrivalInfos

    override fun requestBusStopList(context: KoreaBusContext): List<BusStop> {
        return V2C.v1BusStops(dataProvider.loadBusStopsOf(V2C.v2(this@RouteV2Support)))
    }

    override fun requestBusLocations(context: KoreaBusContext): List<BusStop> {
        // Bus locations come from the provider's arrival infos for this route, converted into a
        // BusStop list.
        return V2C.v1BusStops(dataProvider.loadArrivalInfosOf(V2C.v2(this@RouteV2Support)))
    }

    @Throws(UnsupportedEncodingException::class)
    override fun requestRouteInfo(context: KoreaBusContext): String {
        return V2C.v1RouteInfo(dataProvider.loadInfoOf(V2C.v2(this@RouteV2Support)))
    }

    /**
     * A code missing from the Gwangju map passes through unchanged, as do codes in every other
     * area.
     */
    private fun String.transformRouteType(): String {
        return when (area) {
            Area.GWANGJU -> StaticValue.gwangjuRouteTypeMap[this] ?: this
            else -> this
        }
    }

    override var routeType: String
        get() = super.routeType.transformRouteType()
        set(value) {
            super.routeType = value
        }
}
