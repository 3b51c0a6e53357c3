/*
 * Common base for route, bus stop and arrival-info items. It holds the item type, area, display
 * text, bookmark id and name, and the merge and clear hooks that subclasses implement. The area
 * setter keeps a private numeric code in step with the area. Items restored from JSON get their
 * area from an integer key, and clone is public so callers can copy an item.
 */
package net.velrotor.koreabusappcore.model

import com.google.gson.JsonObject
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.S
import net.velrotor.kotlin.koreabus.model.Area

abstract class BaseInfo : Cloneable {
    enum class Type(var code: Int) {
        ROUTE(1), BUS_STOP(2), ARRIVAL_INFO(3);

        /**
         * Fixed Korean labels; infoTypeName gives labels that are resolved through the context
         * instead.
         */
        override fun toString(): String = when (this) {
            ROUTE -> "노선"
            BUS_STOP -> "정류소"
            ARRIVAL_INFO -> "도착정보"
        }
    }

    interface Content {
        val text: String
        val style: Style

        enum class Style {
            NEUTRAL, POSITIVE, NEGATIVE
        }
    }

    open var _id: Long? = 0L
    open var bookmarkName: String? = null

    abstract val type: Type
    abstract val isValid: Boolean

    abstract val title: String
    abstract val subtitle: String
    abstract val contents: List<@JvmWildcard Content>?
    abstract val childrenCacheIdentifier: String?

    open val score: Int get() = 0

    open val conditionForReload: String? get() = null

    /**
     * The setter also writes areaCode, so the enum and its numeric code stay in step.
     */
    open var area: Area = Area.UNKNOWN
        set(value) {
            field = value
            areaCode = area.code
        }
    private var areaCode: Int = Area.UNKNOWN.code
    open var isSearchRequiredWhenReloadFailed: Boolean = false

    open val isDisabled: Boolean get() = false

    abstract fun merge(newItem: BaseInfo)
    abstract fun clearTemporaryValues()

    fun infoTypeName(context: KoreaBusContext): String = when (type) {
        BaseInfo.Type.BUS_STOP -> context.getString(S.TEXT_INFO_TYPE_BUS_STOP)
        BaseInfo.Type.ROUTE -> context.getString(S.TEXT_INFO_TYPE_ROUTE)
        BaseInfo.Type.ARRIVAL_INFO -> context.getString(S.TEXT_INFO_TYPE_ARRIVAL)
    }

    /**
     * Widens Object.clone to public; the copy is shallow, and Cloneable keeps it from throwing
     * CloneNotSupportedException.
     */
    public override fun clone(): Any = super.clone()

    fun onCreateFromJson(jsonObject: JsonObject) {
        // "area" takes precedence; "areaCode" is the fallback key
        val code = jsonObject["area"]?.let {
            // A value that is not an integer is caught and becomes null, so the "areaCode" key is
            // tried next.
            try {
                it.asInt
            } catch (e: Exception) {
                null
            }
        } ?: jsonObject["areaCode"]?.let {
            try {
                it.asInt
            } catch (e: Exception) {
                null
            }
        }

        // When neither key gives an integer, area keeps its current value.
        code?.let {
            area = Area.from(it)
        }
    }

    /**
     * linkedMapOf keeps the insertion order, so type is listed before area.
     */
    open val debugInfo: Map<String, Any?> get() = linkedMapOf(
            "type" to type.name,
            "area" to area.tag
    )

    /**
     * Joins the default Object string, type name, area tinyName, title and subtitle with ", ".
     */
    override fun toString(): String = mutableListOf<String>().apply {
        add(super.toString())
        add(type.name)
        add(area.tinyName)
        add(title)
        add(subtitle)
    }.joinToString(", ")
}
