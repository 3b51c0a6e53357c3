/*
 * Models a route section by its first and last stops, each with its own list of times, and renders
 * them as text lines under stop headings.
 */
package net.velrotor.kotlin.koreabus.model

import kotlin.properties.Delegates
import net.velrotor.kotlin.utility.isEmpty

class SectionElement(firstBusStopName: String? = null, lastBusStopName: String? = null): InfoElement() {
    /**
     * A stop is built only from a non-null, non-empty name; otherwise it stays null, which isValid
     * treats as missing.
     */
    var firstBusStop = if (firstBusStopName != null && !String.isEmpty(firstBusStopName)) BusStop().apply { name = firstBusStopName } else null
    var lastBusStop = if (lastBusStopName != null && !String.isEmpty(lastBusStopName)) BusStop().apply { name = lastBusStopName } else null
    var
            /**
             * Each newly assigned list is sorted in place by TimeElement's natural order; items
             * added later to that same list are not re-sorted.
             */
            firstBusStopTimeElements: MutableList<TimeElement> by Delegates.observable(mutableListOf()) { _, _, newValue -> newValue.sort() }
    var
            lastBusStopTimeElements: MutableList<TimeElement> by Delegates.observable(mutableListOf()) { _, _, newValue -> newValue.sort() }

    override val type: InfoElementType
        get() = InfoElementType.section

    override fun isValid(): Boolean = firstBusStop != null || lastBusStop != null

    override fun toString(): String {
        val info = mutableListOf<String>()

        val firstBusStopName = firstBusStop?.name
        // True only when the first stop has a name, so its times get a four-space indent under
        // that heading.
        val isFirstBusStopNameVisible = firstBusStopName?.let {
                            info.add("기점: $it")
                            true
                    } ?: false
        info.addAll(firstBusStopTimeElements.map { if(isFirstBusStopNameVisible) "    $it" else "$it" })

        lastBusStop?.name?.let { info.add("종점: $it") }
        info.addAll(lastBusStopTimeElements.map { "    $it" })

        return info.joinToString("\n")
    }
}
