/*
 * Holds one bus stop's identity, position, free-form JSON metadata and its list of arrival
 * predictions. addMeta turns plain values into JSON entries, and merge fills this stop's empty
 * fields from a second record of the same stop. Equality and the hash rely only on the area plus
 * one identifier. replaceArrivalInfos uses that equality to move arrival lists from freshly
 * fetched stops onto an existing array.
 */
package net.velrotor.kotlin.koreabus.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.merge

open class BusStop: DataObject() {
    var area: Area = Area.UNKNOWN
    var databaseID: Long? = null
    var busStopID: String? = null
    var shortBusStopID: String? = null
    var name: String? = null
    var direction: String? = null
    var longitude: Double? = null
    var latitude: Double? = null
    var meta: JsonObject? = null
    var arrivalInfos: MutableList<ArrivalInfo> = mutableListOf()

    /**
     * The meta object is created on first use, and a null value removes the key. Every element of
     * a List value must be a String, or the cast fails. Any type not listed throws.
     */
    fun addMeta(name: String, value: Any?) {
        if (meta == null) meta = JsonObject()
        when (value) {
            null -> meta?.remove(name)
            is String -> meta?.addProperty(name, value)
            is List<*> -> meta?.add(name, JsonArray(value.size).apply { value.forEach { add(it as String) } })
            is Number -> meta?.addProperty(name, value)
            is Boolean -> meta?.addProperty(name, value)
            is JsonElement -> meta?.add(name, value)
            else -> throw Exception("$value is not added to meta!")
        }
    }
    /**
     * Only blank fields are filled, and a coordinate of 0.0 counts as missing. For example, a
     * longitude of 0.0 takes the other stop's value. Arrival infos are appended without removing
     * duplicates. If this stop has no meta, it takes the other's meta object itself.
     */
    fun merge(other: BusStop) {
        if (String.isEmpty(name)) name = other.name
        if (String.isEmpty(direction)) direction = other.direction
        if (longitude.let { it == null || it == 0.0 }) longitude = other.longitude
        if (latitude.let { it == null || it == 0.0 }) latitude = other.latitude
        arrivalInfos.addAll(other.arrivalInfos)

        other.meta?.let { otherMeta ->
            meta?.let { selfMeta -> selfMeta.merge(otherMeta) } ?: run { meta = otherMeta }
        }
    }

    /**
     * The first non-null identifier decides the result. For example, if busStopID is null and
     * shortBusStopID is "123", only shortBusStopID is compared. A stop with all three identifiers
     * null equals nothing, not even itself.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BusStop) return false
        if (area != other.area) return false
        // if there is no busStopID, compare by shortBusStopID. Otherwise, by name.
        when {
            busStopID != null -> if (busStopID != other.busStopID) return false
            shortBusStopID != null -> if (shortBusStopID != other.shortBusStopID) return false
            name != null -> if (name != other.name) return false
            else -> return false
        }
        return true
    }

    override fun toString(): String {
        val description = arrayOf("area=${area.tag}", "busStopID=$busStopID", "shortBusStopID=$shortBusStopID", "name=$name")
        return "${super.toString()}@${description.joinToString(",")}"
    }

    override fun hashCode(): Int {
        // equals may fall back from busStopID to shortBusStopID to name, so only area is shared
        // by every pair of equal stops.
        return area.hashCode()
    }

    class ArrivalInfo {
        var busNumber: String? = null
        var remainingSeatCount: Int? = null
        var state: State = State.unknown
        var isLastBus: Boolean? = null
        var isLowBus: Boolean? = null
        /**
         * Both properties would compile to a setter named setLowBus, so this setter gets a
         * different JVM name to avoid the clash.
         */
        @set:JvmName("setLowBusFlag") var lowBus by this::isLowBus
        var congestion: String? = null
        var additionalComponents: MutableList<String> = mutableListOf()

        enum class State {
            unknown, willArrive, arrived, left
        }
    }
}

/**
 * Every matching stop in this array receives the same list instance. If several source stops match
 * one target, the last match wins.
 */
fun Array<BusStop>.replaceArrivalInfos(busStopsWithArrivalInfos: Array<BusStop>) {
    busStopsWithArrivalInfos.forEach { stopWithArrival ->
        this.forEach { stopToAdd ->
            if (stopToAdd == stopWithArrival) stopToAdd.arrivalInfos = stopWithArrival.arrivalInfos
        }
    }
}
