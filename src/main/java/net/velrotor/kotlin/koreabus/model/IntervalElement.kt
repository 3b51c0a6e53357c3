/*
 * Holds a time interval as optional minimum and maximum bounds in milliseconds, plus an optional
 * direction label and day condition. parseMinMax fills both bounds from a two-part range, and
 * parse fills the day condition and a single minimum from free text. Both change the receiver and
 * return it, so calls can be chained. isValid, toString, isSimilarTo and orderValue then read
 * those fields.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.findInt
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.toMinuteString

open class IntervalElement(
    var min: Long? = null,
    var max: Long? = null,
    var direction: String? = null,
    var condition: DayCondition? = null
): InfoElement() {
    override val type: InfoElementType get() = InfoElementType.interval

    /**
     * Adds the day condition's own order value to the base value, so intervals with different
     * conditions sort apart; a null condition adds 0.
     */
    override val orderValue: Int
        get() = super.orderValue + (condition?.orderValue ?: 0)

    fun parseMinMax(string: String): IntervalElement {

        val value = string.noWhitespaces
        var values: Array<String>? = null

        // every splitter is tried; a later match replaces an earlier one
        arrayOf("-", "~").forEach { splitter ->
            if (value.contains(splitter)) {
                values = value.split(splitter).toTypedArray()
                return@forEach
            }
        }

        // Leaves the element unchanged when no splitter matched or the split gave anything other
        // than exactly two parts, for example "5~10~15".
        val max = values?.let { if (it.count() != 2) return this else it }
            ?: return this

        var mins = max[0]
        var maxs = max[1]

        // A bare number gets the minute suffix so it parses as minutes; for example, "10" becomes
        // "10분".
        if (mins.trim().lastOrNull()?.isDigit() == true) { mins += "분" }
        if (maxs.trim().lastOrNull()?.isDigit() == true) { maxs += "분" }

        // If millisecond parsing yields null, the part is read as a whole number of minutes and
        // multiplied by 60000.
        this.min = mins.parseToMilliseconds() ?: mins.toIntOrNull()?.let { (it * 60 * 1000).toLong() }
        this.max = maxs.parseToMilliseconds() ?: maxs.toIntOrNull()?.let { (it * 60 * 1000).toLong() }
        return this
    }

    /**
     * Only one day keyword is applied, and weekday is checked first.
     */
    fun parse(string: String): IntervalElement {
        if (string.contains("평일")) {
            this.condition = DayCondition.weekday
        } else if (string.contains("휴일")) {
            this.condition = DayCondition.holiday
        }

        // Only the first minute token counts; for example, "평일 15분" gives weekday and a min of
        // 900000.
        string.noWhitespaces.matches("[0-9]+분").firstOrNull()?.let { s ->
            s.findInt()?.let { mins ->
                this.min = (mins * 60000L)
            }
        }
        return this
    }

    override fun isValid(): Boolean {
        // Null bounds count as zero, so the element is valid when at least one bound is positive.
        return !((min ?: 0L) <= 0L && (max ?: 0L) <= 0L)
    }

    override fun toString(): String {
        val result = mutableListOf<String>()

        condition?.let {
            result.add("$it: ")
        }

        direction?.let {
            result.add("$it 방향 ")
        }

        val timeValue = mutableListOf<String>()
        min?.toMinuteString()?.let { timeValue.add(it) }
        max?.toMinuteString()?.let { timeValue.add(it) }

        if (timeValue.isNotEmpty()) {
            result.add(timeValue.joinToString(" ~ "))
        }

        return result.joinToString("")
    }

    /**
     * Similarity compares only the day condition, ignoring bounds and direction.
     */
    override fun isSimilarTo(other: InfoElement): Boolean {
        return if (type == other.type) {
            (other as? IntervalElement)?.let {
                this.condition == it.condition
            } ?: false
        } else false
    }
}
