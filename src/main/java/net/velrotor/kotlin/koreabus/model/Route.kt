/*
 * Models a bus route record: its area, identifiers, stop names, arrival estimates and a free-form
 * Gson meta object. Records for the same route can be combined with merge, which fills only empty
 * text fields and appends arrivals. equals identifies a route by area plus routeID, or by name
 * when routeID is null. Each ArrivalInfo holds one arrival estimate that parse builds from a
 * free-text message. The route's arrival list is re-sorted through ArrivalInfo.compareTo every
 * time it is read.
 */
package net.velrotor.kotlin.koreabus.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.utility.findInt
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.merge
import net.velrotor.kotlin.utility.toMillisecondsOrNull

open class Route : DataObject() {
    var databaseID: Long? = null

    var area: Area = Area.UNKNOWN
    var routeID: String? = null
    var name: String? = null
    var type: String? = null
    var region: String? = null
    var direction: String? = null
    var waypointName: String? = null
    var firstBusStopName: String? = null
    var lastBusStopName: String? = null
    /**
     * The getter sorts the backing list in place on every read, so callers always get it in
     * compareTo order and the stored list itself is reordered.
     */
    var arrivalInfos: MutableList<ArrivalInfo> = mutableListOf()
        get() {
            field.sort()
            return field
        }
    var meta: JsonObject? = null

    /**
     * A null value removes the key instead of storing a JSON null. Strings, numbers, booleans and
     * JsonElements are stored. Any other type throws, and by then meta has already been created if
     * it was missing.
     */
    fun addMeta(name: String, value: Any?) {
        if (meta == null) {
            meta = JsonObject()
        }
        when (value) {
            null -> meta?.remove(name)
            is String -> meta?.addProperty(name, value)
            is Number -> meta?.addProperty(name, value)
            is Boolean -> meta?.addProperty(name, value)
            is JsonElement -> meta?.add(name, value)
            else -> throw Exception("$value is not added to meta!")
        }
    }

    /**
     * Only fields that String.isEmpty reports empty are filled from other, so values already set
     * here win. Arrivals are appended without removing duplicates. region, waypointName, routeID
     * and area are left untouched.
     */
    fun merge(other: Route) {
        if (String.isEmpty(name)) {
            name = other.name
        }
        if (String.isEmpty(type)) {
            type = other.type
        }
        if (String.isEmpty(firstBusStopName)) {
            firstBusStopName = other.firstBusStopName
        }
        if (String.isEmpty(lastBusStopName)) {
            lastBusStopName = other.lastBusStopName
        }
        if (String.isEmpty(direction)) {
            direction = other.direction
        }
        arrivalInfos.addAll(other.arrivalInfos)

        when {
            // When this route has no meta, it takes other's JsonObject reference itself, so later
            // addMeta calls on either route change the same object.
            other.meta != null -> when {
                meta != null -> meta!!.merge(other.meta!!)
                else -> meta = other.meta
            }
        }
    }

    /**
     * Area must match first. If routeID is set, only routeID decides, so two routes with IDs "100"
     * and "100" are equal even when their names differ. If routeID is null, name decides. A route
     * with neither set is never equal to anything, not even itself.
     */
    override fun equals(other: Any?): Boolean {
        return when(other) {
            is Route -> {
                when {
                    area != other.area -> false
                    routeID != null -> routeID == other.routeID
                    name != null -> name == other.name
                    else -> false
                }
            }
            else -> false
        }
    }

    override fun toString(): String {
        return super.toString() + "@" + arrayOf(
                "area=$area",
                "routeID=$routeID",
                "name=$name",
                "type=$type",
                "direction=$direction",
                "firstBusStopName=$firstBusStopName",
                "lastBusStopName=$lastBusStopName"
        ).joinToString(",")
    }

    class ArrivalInfo : Comparable<ArrivalInfo> {
        var estimatedSeconds: Int? = null
        var estimatedBusStopCount: Int? = null
        var currentBusStop: BusStop? = null
        var busNumber: String? = null
        var direction: String? = null
        var remainingSeatCount: Int? = null
        var congestion: String? = null
        var isLeaved: Boolean? = null
        var isEnd: Boolean? = null //운행종료
        var isWillArriveSoon: Boolean? = null //곧도착, 잠시후, 진입중
        var isLowBus: Boolean? = null
        var isReadyToStart: Boolean? = null //출발대기
        var isStartedFromFirst: Boolean? = null
        var scheduledTimeToStart: Long? = null
        var isPreparing: Boolean? = null
        var isUnknown: Boolean? = null //정보없음
        var isLastBus: Boolean? = null
        var additionalComponents: MutableList<String> = mutableListOf()

        // The same flags under the names the data providers use
        @set:JvmName("setLeavedFlag") var leaved by this::isLeaved
        @set:JvmName("setEndFlag") var end by this::isEnd
        @set:JvmName("setWillArriveSoonFlag") var willArriveSoon by this::isWillArriveSoon
        @set:JvmName("setLowBusFlag") var lowBus by this::isLowBus
        @set:JvmName("setReadyToStartFlag") var readyToStart by this::isReadyToStart
        @set:JvmName("setStartedFromFirstFlag") var startedFromFirst by this::isStartedFromFirst
        @set:JvmName("setPreparingFlag") var preparing by this::isPreparing
        @set:JvmName("setUnknownFlag") var unknown by this::isUnknown
        @set:JvmName("setLastBusFlag") var lastBus by this::isLastBus

        /**
         * Valid when at least one listed field is non-null or additionalComponents has an entry.
         * busNumber, direction, seats, congestion, isLowBus and isLastBus alone do not count.
         */
        fun isValid(): Boolean {
            return listOfNotNull(
                    estimatedSeconds,
                    estimatedBusStopCount,
                    currentBusStop,
                    isLeaved,
                    isWillArriveSoon,
                    isPreparing,
                    isReadyToStart,
                    isStartedFromFirst,
                    scheduledTimeToStart,
                    isEnd,
                    isUnknown
            ).toMutableList().apply {
                addAll(additionalComponents)
            }.isNotEmpty()
        }

        /**
         * Seconds are compared when both sides have them; stop counts are the fallback. For
         * example, 120 s against 60 s gives 60, so the first sorts later. If one side has only
         * seconds and the other only a stop count, the result is 0 and the order is left as it is.
         */
        override fun compareTo(other: ArrivalInfo): Int {
            var eta: Int
            var otherETA: Int

            when {
                estimatedSeconds != null && other.estimatedSeconds != null -> {
                    eta = estimatedSeconds!!
                    otherETA = other.estimatedSeconds!!
                }
                estimatedBusStopCount != null && other.estimatedBusStopCount != null -> {
                    eta = estimatedBusStopCount!!
                    otherETA = other.estimatedBusStopCount!!
                }
                else -> return 0
            }
            return eta - otherETA
        }

        /**
         * Fills this instance in place and never clears fields that were set earlier.
         */
        fun parse(message: String) {
            //XX:XX
            //숫자분 숫자초
            //정보없음
            //숫자번째전(구간전, 전)
            //곧도착(출발대기,기점출발)
            val noWhitespaces = message.noWhitespaces

            // Computed before the keyword checks because only the "출발예정" and "기점출발" branches use
            // it, to store a scheduled start instead of a plain flag.
            var scheduledTime = noWhitespaces.matches("\\d{2}[ \\t]*:[ \\t]*\\d{2}").firstOrNull()
                    ?: noWhitespaces.matches("\\d{1,2}시(\\d{1,2}분)?").firstOrNull()
                    ?: noWhitespaces.matches("\\d{2}:(\\d{2}분)?").firstOrNull()


            // Each keyword branch returns early, so a message such as "곧도착 3분" sets only the flag
            // and its numbers are ignored. The contains checks run in the order listed, and the
            // first one that matches wins.
            when {
                noWhitespaces.contains("출발대기") -> {
                    isReadyToStart = true
                    return
                }
                noWhitespaces.contains("곧도착") -> {
                    isWillArriveSoon = true
                    return
                }
                noWhitespaces.contains("잠시후") -> {
                    isWillArriveSoon = true
                    return
                }
                noWhitespaces.contains("진입중") -> {
                    isWillArriveSoon = true
                    return
                }
                noWhitespaces.contains("운행종료") -> {
                    isEnd = true
                    return
                }
                noWhitespaces.contains("출발예정") -> {
                    if (scheduledTime != null) {
                        scheduledTimeToStart = scheduledTime.toMillisecondsOrNull()
                    } else {
                        isReadyToStart = true
                    }
                    return
                }
                // The exact-match branches compare the whole whitespace-free text, so "기점" differs
                // from "기점출발" and "전" differs from "전전".
                noWhitespaces == "기점" -> {
                    currentBusStop = BusStop().apply {
                        name = "기점"
                    }
                    return
                }
                noWhitespaces.contains("기점출발") -> {
                    if (scheduledTime != null) {
                        scheduledTimeToStart = scheduledTime.toMillisecondsOrNull()
                    } else {
                        isStartedFromFirst = true
                    }
                    return
                }
                noWhitespaces == "전전" -> {
                    estimatedBusStopCount = 2
                    return
                }
                noWhitespaces == "전" -> {
                    estimatedBusStopCount = 1
                    isWillArriveSoon = true
                    return
                }
                noWhitespaces == "정보없음" -> {
                    isUnknown = true
                    return
                }
            }

            //분 초
            val min = noWhitespaces.matches("[0-9]+분").firstOrNull()?.findInt()
            val sec = noWhitespaces.matches("[0-9]+초").firstOrNull()?.findInt()

            if (min != null || sec != null) {
                val minToInt = min ?: 0
                val secToInt = sec ?: 0
                // For example, "3분 20초" gives min 3 and sec 20, so estimatedSeconds is 3 *
                // secondsOfMinute + 20. If only one part is present, the other counts as 0.
                estimatedSeconds = minToInt * secondsOfMinute + secToInt
            }

            //숫자번째전
            val previousBusStopCount = message.matches("[0-9]+번*째* *전").firstOrNull()?.findInt()
            if (previousBusStopCount != null) {
                estimatedBusStopCount = previousBusStopCount
            }

            //숫자구간전
            val previousIntervalCount = message.matches("[0-9]+구간전").firstOrNull()?.findInt()
            if (previousIntervalCount != null) {
                estimatedBusStopCount = previousIntervalCount
            }

            // Text that sets neither a time nor a count is kept verbatim in additionalComponents,
            // which also makes isValid return true.
            if (estimatedSeconds == null && estimatedBusStopCount == null) {
                log.w("not parsed route arrival message = $message")
                additionalComponents.add(message)
            }
        }

        companion object {
            /**
             * Convenience factory that returns a new ArrivalInfo filled by the instance parse.
             */
            fun parse(message: String): ArrivalInfo {
                return ArrivalInfo().apply {
                    parse(message)
                }
            }
        }
    }
}
