/*
 * Describes how many times a bus runs, optionally limited by a day condition and an origin. parse
 * fills the count and condition from text, and orderValue and isSimilarTo let callers sort these
 * elements and group them by condition.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.substringBefore

open class CountElement(var count: Int? = null, var from: From? = null, var condition: DayCondition? = null)
    : InfoElement() {

    override val type
        get() = InfoElementType.count

    /**
     * For "평일: 하루 12회", the text before the colon goes to DayCondition.parse. The count is the
     * last space-separated word before "회", which here is 12. When that word is not a number,
     * count becomes null and isValid fails. If there are several colons, only the first and last
     * parts are used.
     */
    fun parse(string: String) : CountElement {

        var conditionString: String? = null
        var countString = string

        if (string.contains(":")) {
            val components = string.split(":")
            conditionString = components.first()
            countString = components.last().trim()
        }

        count = countString.substringBefore("회").split(" ").last().toIntOrNull()
        conditionString?.let { condition = DayCondition.parse(it) }

        return this
    }

    override val orderValue: Int
        get() = super.orderValue + (from?.orderValue ?: 0) + (condition?.orderValue ?: 0)

    override fun isValid(): Boolean = count != null

    /**
     * Two elements with the same condition but different counts or origins still count as similar.
     */
    override fun isSimilarTo(other: InfoElement): Boolean =
        (other as? CountElement)?.let { it.type == type && it.condition == condition } ?: false

    /**
     * For example, a condition plus a count of 5 prints as the condition text, then ": ", then
     * "5회".
     */
    override fun toString(): String {
        val description = mutableListOf<String>()

        var f = mutableListOf<String>()

        condition?.let { f.add(it.toString()) }
        from?.let { f.add(it.toString()) }

        if (f.isNotEmpty()) {
            description.add("${f.joinToString(", ")}: ")
        }

        count?.let { description.add("${it}회") }


        return description.joinToString("")
    }
}
