/*
 * An IntervalElement whose type is duration, so it sorts and prints under that type.
 */
package net.velrotor.kotlin.koreabus.model

class DurationElement(
    min: Long? = null,
    max: Long? = null,
    condition: DayCondition? = null,
    direction: String? = null
) : IntervalElement(
    min,
    max,
    direction,
    condition
) {
    override val type: InfoElementType
        get() = InfoElementType.duration
}
