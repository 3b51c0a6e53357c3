/*
 * Models a bus stop identified within one area by a database id, a stop id or a short stop id, and
 * carries arrival texts for display. Area-specific subclasses supply the network requests;
 * createInstance picks them from the companion's area-to-class table. This base turns their
 * results and the meta JSON into title, subtitle, contents and the disabled flag. equals, hashCode
 * and alternativeEquals must stay in step: equality only holds within one area, so the hash uses
 * the area alone. Arrival infos are temporary state, appended by merge and addArrivalMesage and
 * emptied by clearTemporaryValues.
 */
package net.velrotor.koreabusappcore.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.koreabusappcore.BusStopV2Support
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.V2C
import net.velrotor.koreabusappcore.model.andong.BusStopAndong
import net.velrotor.koreabusappcore.model.damyang.BusStopDamyang
import net.velrotor.koreabusappcore.model.gunsan.BusStopGunsan
import net.velrotor.koreabusappcore.model.gwangyang.BusStopGwangyang
import net.velrotor.koreabusappcore.model.hwasoon.BusStopHwasoon
import net.velrotor.koreabusappcore.model.jangseong.BusStopJangseong
import net.velrotor.koreabusappcore.model.naju.BusStopNaju
import net.velrotor.koreabusappcore.model.yangsan.BusStopYangsan
import net.velrotor.koreabusappcore.model.yecheon.BusStopYecheon
import net.velrotor.koreabusappcore.model.yeongcheon.BusStopYeongcheon
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.isNull

abstract class BusStop: BaseInfo() {
    open var bstopId: String? = null
    /**
     * Like bstopNm and direction below, a stored value that String.isNull rejects is read back as
     * null.
     */
    open var shortBstopId: String? = null
        get() {
            if (String.isNull(field)) {
                return null
            }

            return field
        }
    open var bstopNm: String? = null
        get() {
            if (String.isNull(field)) {
                return null
            }

            return field
        }
    open var direction: String? = null
        get() {
            if (String.isNull(field)) {
                return null
            }

            return field
        }
    open var latitude = .0
    open var longitude = .0
    open var meta: String? = null

    /**
     * Arrival texts held only for the current display; they back contents, grow through merge and
     * addArrivalMesage, and are emptied by clearTemporaryValues.
     */
    val arrivalInfos = mutableListOf <ArrivalInfo>()

    @Deprecated(message = "필요없어졌다.")
    abstract fun isSupportArrivalInfoList(): Boolean

    abstract fun isRouteListContainsArrivalInfos(): Boolean
    abstract fun requestArrivalInfoList(context: KoreaBusContext): List <Route>
    abstract fun requestRouteList(context: KoreaBusContext): List <Route>?

    override val childrenCacheIdentifier: String?
        get() {
            // Only stops saved with a positive database id get a cache key: _id 42 gives
            // route_of_bus_stop_42, while a null, zero or negative id gives null.
            return _id?.let { databaseId ->
                if (databaseId <= 0) {
                    return null
                }

                return "route_of_bus_stop_${databaseId}"
            }
        }

    /**
     * Any object that is not a BusStop falls back to the inherited equality.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? BusStop)?.let { otherBusStop ->
            equalsToBusStop(otherBusStop)
        }?: super.equals(other)
    }

    /**
     * Stops in different areas never match. Within one area a shared positive _id is enough.
     * Otherwise bstopId, then shortBstopId, must be non-empty and identical on both sides, and
     * must neither be 0 nor contain 없음, so such values never link two stops. Two stops with
     * different positive _ids can still match through a shared bstopId.
     */
    open fun equalsToBusStop(other: BusStop): Boolean {
        if (area != other.area) {
            return false
        }

        if ((_id ?: 0L) > 0 && (_id == other._id)) {
            return true
        }

        if (String.isNotEmpty(bstopId)) {
            if (bstopId?.contains(other = "없음")?.not() ?: true && bstopId != "0" && (bstopId == other.bstopId)) {
                return true
            }
        }

        if (String.isNotEmpty(shortBstopId)) {
            if (shortBstopId?.contains(other = "없음")?.not() ?: true && shortBstopId != "0" && (shortBstopId == other.shortBstopId)) {
                return true
            }
        }

        return false
    }

    /**
     * Looser match for stops that cannot be compared by id. If both are in the same area and at
     * least one lacks a database id, and each identifier is empty on at least one side, an equal
     * bstopNm is enough. Example: a stop with only a name and a same-named stop with only bstopId
     * 100 in one area match here, though not in equalsToBusStop.
     */
    open fun alternativeEquals(other: BusStop): Boolean {
        return if (area != other.area || ((_id ?: 0L) != 0L && (other._id ?: 0L) != 0L)) {
            equalsToBusStop(other)
        } else {
            ((String.isEmpty(bstopId) || String.isEmpty(other.bstopId)) && (String.isEmpty(shortBstopId) || String.isEmpty(other.shortBstopId)) && bstopNm == other.bstopNm) || equalsToBusStop(other)
        }
    }

    /**
     * Subclasses return true when routes fetched for arrivals must be swapped for their stored
     * copies; see requestArrivalInfo.
     */
    open fun isReloadRoutesFromDatabaseRequired(): Boolean {
        return false
    }

    /**
     * Any non-zero database id or a non-empty stop id of either kind makes the stop valid.
     */
    override val isValid: Boolean get() {
        return (_id ?: 0L) != 0L || !String.isEmpty(bstopId) || !String.isEmpty(shortBstopId)
    }

    override val isDisabled: Boolean get() {
        // A subtitle component from the meta JSON that contains 미정차 marks the stop disabled,
        // whatever the inherited state.
        if (additionalSubtitleComponents.filter { it.contains("미정차") }.isNotEmpty()) {
            return true
        }

        return super.isDisabled
    }

    /**
     * Parsed afresh on every read; a null meta counts as an empty object, and meta must hold a
     * JSON object because asJsonObject is applied to the parsed value.
     */
    private val metaJsonObject: JsonObject?
        get() {
            return JsonParser.parseString(meta?: "{}")?.asJsonObject
        }

    /**
     * Reads subtitleComponents from meta, which may be an array or a single value:
     * {"subtitleComponents":["A","B"]} gives A and B, {"subtitleComponents":"A"} gives A, and a
     * missing key gives an empty list.
     */
    private val additionalSubtitleComponents: List <String>
        get() {
            return metaJsonObject?.let { jsonObject ->
                mutableListOf <String> ().also { components ->
                    val element = jsonObject.get("subtitleComponents")?: return emptyList()
                    if (element.isJsonArray) {
                        jsonObject.getAsJsonArray("subtitleComponents")?.forEach { item ->
                            // items that cannot be read as text are skipped
                            runCatching { item.asString }.getOrNull()?.let { itemString ->
                                components.add(element = itemString)
                            }
                        }
                    } else {
                        element.asString?.let { itemString ->
                            components.add(element = itemString)
                        }
                    }
                }
            }?: emptyList()
        }

    /**
     * Items that are not a BusStop are ignored. An existing direction wins, and the other stop's
     * arrival infos are appended without removing duplicates.
     */
    override fun merge(newItem: BaseInfo) {
        if (newItem !is BusStop) {
            return
        }

        if (String.isEmpty(direction)) {
            if (String.isNotEmpty(newItem.direction)) {
                direction = newItem.direction
            }
        }

        arrivalInfos.addAll(newItem.arrivalInfos)
    }

    override val type: Type
        get() = Type.BUS_STOP

    override val title: String
        get() {
            // A user-given bookmark name replaces the stop name.
            if (String.isNotEmpty(bookmarkName)) {
                return bookmarkName?: ""
            }

            return bstopNm?: ""
        }

    /**
     * Joins the display stop number, the direction and the meta components with commas, skipping
     * empty parts. Example: a Busan stop with shortBstopId 123, direction A방면 and component B
     * gives 00123, A 방향, B.
     */
    override val subtitle: String
        get() {
            val texts = mutableListOf <String> ()

            getDisplayShortBstopID()?.let { indexString ->
                if (String.isNotEmpty(indexString)) {
                    texts.add(element = indexString)
                }
            }

            if (String.isNotEmpty(direction)) {
                var directionText = direction?: ""
                // Dropping the last two characters lets both suffix forms end up as the single 방향
                // suffix added below.
                if (directionText.endsWith("방면") || directionText.endsWith("방향")) {
                    directionText = directionText.substring(0, directionText.length - 2)
                }

                texts.add(element = "$directionText 방향")
            }

            texts.addAll(additionalSubtitleComponents)

            return texts.joinToString(", ")
        }

    // Busan stop numbers are shown with five digits
    private fun getDisplayShortBstopID(): String? {
        return when (area) {
            // padStart only pads shorter ids, so 123 becomes 00123 and 123456 stays as it is.
            Area.BUSAN -> shortBstopId?.padStart(5, '0')
            else -> shortBstopId
        }
    }

    /**
     * Arrival infos double as the display contents, so clearing them also empties contents.
     */
    override val contents: List <Content>
        get() = arrivalInfos

    override fun clearTemporaryValues() {
        arrivalInfos.clear()
    }

    /**
     * Fetches the whole arrival list, keeps the routes equal to the requested one, merges them
     * into the first match and returns its arrival infos. Returns null when none match. Because
     * reduce merges into the first element, that fetched route object is changed in place.
     */
    open fun requestArrivalInfo(context: KoreaBusContext, route: Route): List <ArrivalInfo>? {
        // Inside this lambda, route is each fetched route; the filter below compares against the
        // requested route parameter again.
        return requestArrivalInfoList(context).map { route ->
            if (isReloadRoutesFromDatabaseRequired()) {
                (context.reloadFromDatabase(route) as? Route)?.apply {
                    // The stored copy replaces the fetched route but takes over the fetched
                    // arrival infos; if the reload gives no Route, the fetched one is kept.
                    arrivalInfos?.clear()
                    arrivalInfos?.addAll(route.arrivalInfos)
                }?: route
            } else {
                route
            }
        }.filter { it == route }.takeIf { it.isNotEmpty() }?.reduce { arrivalRoute, currentRoute ->
            arrivalRoute.also {
                it.merge(currentRoute) }
        }?.arrivalInfos
    }

    /**
     * Empty messages are ignored; others become an arrival info in the positive style.
     */
    open fun addArrivalMesage(arrivalMessage: String) {
        if (String.isEmpty(arrivalMessage)) {
            return
        }

        arrivalInfos.add(element = ArrivalInfo(text = arrivalMessage, style = Content.Style.POSITIVE))
    }

    override val debugInfo: Map <String, Any?>
        get() {
            return super.debugInfo.plus(mapOf(
                "bstopID" to bstopId,
                "shortBstopID" to shortBstopId,
                "bstopNm" to bstopNm
            ))
        }

    override fun hashCode(): Int {
        // Stops are equal when any one identifier matches within the same area, so only the area
        // can take part in the hash.
        return area?.hashCode() ?: 0
    }

    companion object {
        /**
         * Maps each supported area to the concrete class that createInstance builds.
         */
        private val subClasses: MutableMap <Area, Class <out BusStop>> = mutableMapOf()

        init {
            subClasses[Area.GWANGYANG] = BusStopGwangyang::class.java
            subClasses[Area.GUNSAN] = BusStopGunsan::class.java
            subClasses[Area.DAMYANG] = BusStopDamyang::class.java
            subClasses[Area.NAJU] = BusStopNaju::class.java
            subClasses[Area.JANGSEONG] = BusStopJangseong::class.java
            subClasses[Area.HWASUN] = BusStopHwasoon::class.java
            subClasses[Area.YANGSAN] = BusStopYangsan::class.java
            subClasses[Area.YEONGCHEON] = BusStopYeongcheon::class.java
            subClasses[Area.ANDONG] = BusStopAndong::class.java
            subClasses[Area.YECHEON] = BusStopYecheon::class.java

            // Areas served by V2C providers are registered last, so they replace any explicit
            // entry above with BusStopV2Support.
            V2C.dataProviders.keys.forEach { area ->
                subClasses[area] = BusStopV2Support::class.java
            }
        }

        /**
         * Builds the subclass registered for the area through its no-argument constructor and sets
         * the area on it; an unregistered area throws IllegalStateException.
         */
        @JvmStatic
        fun createInstance(area: Area): BusStop {
            val clazz = subClasses[area]?: throw IllegalStateException("bus stop class for area(${area.tag}) is not found.")
            val busStop = clazz.newInstance()
            busStop.area = area

            return busStop
        }
    }

    open fun isReloadByBstopNm(): Boolean {
        return true
    }

    /**
     * Hooks for subclasses to copy extra fields from or to the other BusStop model; the base
     * versions do nothing.
     */
    open fun additionalTransformFrom(busStop: net.velrotor.kotlin.koreabus.model.BusStop) {

    }


    open fun additionalTransformTo(busStop: net.velrotor.kotlin.koreabus.model.BusStop) {

    }
}
