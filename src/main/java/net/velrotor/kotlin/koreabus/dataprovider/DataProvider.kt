@file:JvmName("DataProviderResult")

package net.velrotor.kotlin.koreabus.dataprovider

import java.io.UnsupportedEncodingException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route

typealias Result<T> = DataProvider.Result<T>

interface DataProvider {
    /**
     * A load's outcome: the value, or the exception that stopped it.
     */
    class Result<out T>(val value: T?) {
        var exception: Exception? = null
            private set

        constructor(exception: Exception) : this(null) {
            this.exception = exception
        }
    }

    interface Context {
        fun loadCachedBusStopsOf(route: Route): List<BusStop>?
        fun loadCachedRoutesOf(busStop: BusStop): List<Route>?
        fun reloadFromDatabase(item: DataObject): DataObject
    }

    companion object {
        /**
         * This is shared by every provider. Reading it before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    fun isRoutesContainsArrivalInfos(): Boolean
    fun isBusStopsContainsArrivalInfos(): Boolean
    fun isBusStopsArrivalInfosAvailable(): Boolean

    /**
     * 해당 경로가 경유하는 지역에 대한 버스 위치 정보를 가져온다.
     */
    fun loadArrivalInfosOf(route: Route): Result<BusStops>

    /**
     * 해당 버스 정류장에 대한 버스 도착 정보를 가져온다.
     */
    fun loadArrivalInfosOf(busStop: BusStop): Result<Routes>

    fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>>

    /**
     * 해당 버스 정류장에 정차하는 버스의 경로에 대한 정보를 가져온다.
     */
    fun loadRoutesOf(busStop: BusStop): Result<Routes>

    fun loadBusStopsOf(route: Route): Result<BusStops>

    /**
     * Lets Java callers see these checked exceptions. The other methods hand back failures inside
     * their Result.
     */
    @Throws(UnsupportedEncodingException::class, RouteException::class)
    fun loadInfoOf(route: Route): Result<List<InfoElement>>
}
