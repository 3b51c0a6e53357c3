/*
 * Abstract base for a bus route: it holds the route's identity (database id, routeId, routeNo),
 * its direction and type, a JSON meta string, and the arrival messages gathered at runtime.
 * Area-specific subclasses perform the requests for route info, bus stops and bus locations. The
 * companion factory picks the subclass by Area. Equality checks area first, then id, then routeId,
 * then routeNo. The display subtitle is built from type, direction and meta. Score and contents
 * come from arrivalInfos, which clearTemporaryValues empties between refreshes.
 */
package net.velrotor.koreabusappcore.model

import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.RouteV2Support
import net.velrotor.koreabusappcore.V2C
import net.velrotor.koreabusappcore.model.andong.RouteAndong
import net.velrotor.koreabusappcore.model.damyang.RouteDamyang
import net.velrotor.koreabusappcore.model.gunsan.RouteGunsan
import net.velrotor.koreabusappcore.model.hwasoon.RouteHwasoon
import net.velrotor.koreabusappcore.model.jangseong.RouteJangseong
import net.velrotor.koreabusappcore.model.naju.RouteNaju
import net.velrotor.koreabusappcore.model.yangsan.RouteYangsan
import net.velrotor.koreabusappcore.model.yecheon.RouteYecheon
import net.velrotor.koreabusappcore.model.yeongcheon.RouteYeongcheon
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.isNull

abstract class Route : BaseInfo() {
    var meta: String? = null

    /** 노선 방향  */
    open var routeDir: String? = null
        get() = if (String.isNull(field)) {
            null
        } else {
            field
        }

    /** 노선 아이디  */
    var routeId: String? = null

    /** 노선 번호  */
    var routeNo: String? = null

    /** 노선 타입  */
    open var routeType: String? = null
        get() = if (String.isNull(field)) {
            null
        } else {
            field
        }

    /** 도착 정보  */
    val arrivalInfos: MutableList<ArrivalInfo> = ArrayList()

    /**
     * 노선정보를 이용해서 버스 위치 목록을 가져온다.
     *
     * @param context KoreaBusContext
     * @return [BusStop] 목록
     * @see Route.isBusStopListContainsBusLocations
     * @see Route.isBusLocationListToReplaceToBusStopList
     */
    abstract fun requestBusLocations(context: KoreaBusContext): List<BusStop>

    /**
     * 노선 정보를 가져온다.
     *
     * @param context KoreaBusContext
     * @return 서버 응답값(Json)
     * @throws UnsupportedEncodingException 인코딩 문제
     * @throws RouteException               노선 조회 문제
     */
    @Throws(UnsupportedEncodingException::class, RouteException::class)
    abstract fun requestRouteInfo(context: KoreaBusContext): String?

    /**
     * @param context KoreaBusContext
     * @return [BusStop] 목록
     */
    abstract fun requestBusStopList(context: KoreaBusContext): List<BusStop>

    /** 노선 데이터가 정류소 리스트를 가지고 있는데 그리고 버스 위치도 조회가 가능하면 True를 리턴하는게 맞다.  */
    abstract val isSupportBusLocation: Boolean

    /** 버스 위치 목록이 버스 정류소 목록으로 대체 가능한지 정보를 리턴한다.  */
    open fun isBusLocationListToReplaceToBusStopList(): Boolean {
        // Defaults to false; subclasses override it when their bus-location result can stand in
        // for the bus-stop list.
        return false
    }

    /** 버스 정류소 목록에 이미 버스 위치 정보가 포함되어 있으면 true를 리턴한다.  */
    abstract fun isBusStopListContainsBusLocations(): Boolean

    /**
     * No-op hooks for copying area-specific fields to or from the library Route model; subclasses
     * override them as needed.
     */
    open fun additionalTransformFrom(route: net.velrotor.kotlin.koreabus.model.Route) {}
    open fun additionalTransformTo(route: net.velrotor.kotlin.koreabus.model.Route) {}

    /** 노선 정보 캐시 사용 여부  */
    fun isRouteInfoCacheEnabled(): Boolean {
        return true
    }

    override val isValid: Boolean get() {
        // A null _id counts as 0, so a route is valid with a nonzero id or a non-empty routeId.
        return (_id ?: 0L) != 0L || !String.isEmpty(routeId)
    }

    override fun equals(other: Any?): Boolean {
        // Any Route comparison goes through equalsToRoute so subclasses can refine it; non-Route
        // values fall back to the superclass.
        return if (other is Route) {
            equalsToRoute(other)
        } else {
            super.equals(other)
        }
    }

    /**
     * 같은 지역에서 _id, routeId, routeNo 순으로 동일성을 검사한다.
     *
     * @param other [Route]
     * @return 동일성 여부
     */
    open fun equalsToRoute(other: Route): Boolean {
        // Routes from different areas never match, even with identical ids or numbers.
        if (area != other.area) {
            return false
        }
        // Only positive ids count: two routes with id 5 match here, while two routes with id 0
        // fall through to the routeId check.
        if ((_id ?: 0L) > 0L && _id == other._id) {
            return true
        }

        if (String.isNotEmpty(routeId) && routeId == other.routeId) {
            return true
        }

        // 한쪽에 routeId 가 없으면 routeNo 로 비교한다.
        if ((String.isEmpty(routeId) || String.isEmpty(other.routeId)) && String.isNotEmpty(routeNo) && routeNo == other.routeNo) {
            // Example: routeId "A" vs null with routeNo "100" on both gives true; routeId "A" vs
            // "B" with the same routeNo gives false.
            return true
        }
        return false
    }

    /**
     * @param other Route
     * @return Boolean
     */
    fun alternativeEquals(other: Route): Boolean {
        if (area == other.area) {
            // When both sides have a nonzero id, the decision is left wholly to equalsToRoute;
            // otherwise the routeNo match is tried first.
            if ((_id ?: 0L) != 0L && (other._id ?: 0L) != 0L) {
                return equalsToRoute(other)
            }
            if ((String.isEmpty(routeId) || String.isEmpty(other.routeId)) && String.isNotEmpty(routeNo) && routeNo == other.routeNo) {
                return true
            }
        }
        return equalsToRoute(other)
    }

    override fun merge(newItem: BaseInfo) {
        // Non-Route items are ignored. Type and direction are filled only where this route lacks
        // them, and arrival infos are appended, keeping duplicates.
        val route = newItem as? Route ?: return
        if (String.isEmpty(routeType) && String.isNotEmpty(route.routeType)) {
            routeType = route.routeType
        }
        if (String.isEmpty(routeDir) && String.isNotEmpty(route.routeDir)) {
            routeDir = route.routeDir
        }
        arrivalInfos.addAll(route.arrivalInfos)
    }

    fun addArrivalMessage(message: String, isError: Boolean) {
        if (String.isEmpty(message)) {
            return
        }
        // Empty messages are dropped; error messages get the NEGATIVE style, others POSITIVE.
        arrivalInfos.add(ArrivalInfo(message, if (isError) BaseInfo.Content.Style.NEGATIVE else BaseInfo.Content.Style.POSITIVE))
    }

    override val type: Type get() {
        return Type.ROUTE
    }

    override val title: String
        get() = if (String.isNotEmpty(bookmarkName)) {
            bookmarkName!!
        } else routeNo.orEmpty()
    override val subtitle: String
        get() {
            val list: MutableList<String?> = ArrayList()
            if (String.isNotEmpty(routeType)) {
                list.add(routeType!!)
            }
            if (String.isNotEmpty(routeDir)) {
                routeDir!!.let {
                    // A direction that already reads as a range or heading (arrows, "~", "방향",
                    // "방면") is kept; otherwise " 방향" is appended, e.g. "시청" becomes "시청 방향".
                    val enabledKeywords = it.contains("~") ||
                            it.contains("→") ||
                            it.contains("->") ||
                            it.contains("<->") ||
                            it.contains("↔") ||
                            it.contains(">>") ||
                            it.contains("방향") ||
                            it.contains("방면")
                    list.add(if (enabledKeywords) it else "$it 방향")
                }
            }
            try {
                // A null meta is parsed as an empty object. A subtitleComponents array adds each
                // element, a single value adds one string, and any parse or type failure is
                // swallowed, leaving only type and direction.
                val element = JsonParser.parseString(meta ?: "{}")?.asJsonObject?.get("subtitleComponents")
                if (element != null && element.isJsonArray) {
                    JsonParser.parseString(meta ?: "{}")?.getAsJsonObject()?.getAsJsonArray("subtitleComponents")?.forEach {
                        it.asString?.let { value ->
                            list.add(value)
                        }
                    }
                } else {
                    element?.asString?.let {
                        list.add(it)
                    }
                }
            } catch (ignored: Exception) {
            }
            // Example: routeType "간선" and routeDir "시청" with no meta give "간선, 시청 방향".
            return list.joinToString(", ")
        }
    override val contents: List<ArrivalInfo>
        get() = arrivalInfos

    /**
     * Null when the route has no database id, so no route-info cache key exists for it.
     */
    val routeInfoCacheIdentifier: String?
        get() = _id?.let {
            "info_of_route_$it"
        }

    override val childrenCacheIdentifier: String?
        get() = if (_id != null) {
            // Only a positive id yields a bus-stop cache key; null, zero or negative ids give
            // null.
            if (_id!! > 0L) {
                "bus_stops_of_route_$_id"
            } else {
                null
            }
        } else {
            null
        }

    override fun clearTemporaryValues() {
        arrivalInfos.clear()
    }

    override val score: Int get() {
        // The route's score is its best arrival score, or 0 when there are no arrivals.
        return arrivalInfos.map {
            it.score
        }.maxOrNull() ?: 0
    }

    override val debugInfo: Map<String, Any?> get() {
        return super.debugInfo + mapOf(
            "routeID" to routeId,
            "routeNo" to routeNo,
        )
    }

    companion object {
        /**
         * Entries from V2C.dataProviders are written last, so they replace any fixed mapping for
         * the same area.
         */
        private val subClasses: MutableMap<Area?, Class<out Route>> = mutableMapOf<Area?, Class<out Route>>().apply {
            this[Area.GUNSAN] = RouteGunsan::class.java
            this[Area.DAMYANG] = RouteDamyang::class.java
            this[Area.NAJU] = RouteNaju::class.java
            this[Area.JANGSEONG] = RouteJangseong::class.java
            this[Area.HWASUN] = RouteHwasoon::class.java
            this[Area.YANGSAN] = RouteYangsan::class.java
            this[Area.YEONGCHEON] = RouteYeongcheon::class.java
            this[Area.ANDONG] = RouteAndong::class.java
            this[Area.YECHEON] = RouteYecheon::class.java
            V2C.dataProviders.entries.forEach {
                this[it.key] = RouteV2Support::class.java
            }
        }

        /**
         * 지역에 맞는 Route 객체를 생성한다.
         *
         * @param area area
         * @return [Route]
         * @throws IllegalStateException 지역에 맞는 Route 클래스가 없는 경우
         */
        @JvmStatic
        fun createInstance(area: Area): Route {
            // An area with no mapped class raises IllegalStateException, naming the area tag.
            val c = subClasses[area] ?: throw IllegalStateException("route class for area(" + area.tag + ") is not found.")
            // The subclass is built reflectively, so each mapped class needs a public no-argument
            // constructor; the area is then set before V2C.setAreaForV2Support is called with it.
            val route = c.newInstance()
            route.area = area
            V2C.setAreaForV2Support(route, area)
            return route
        }
    }
}
