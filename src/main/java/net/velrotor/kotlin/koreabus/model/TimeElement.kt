/*
 * Holds one dispatch-time entry, made of an optional start and end time in milliseconds from
 * midnight, an origin and a day condition, and renders it as text lines. parseStartEndTime fills
 * the two times from a range string, and isValid accepts the entry once either time is set.
 * toStringLines builds the origin header line and the condition-and-time line, and both toString
 * overloads join those lines. When entries are printed in sequence, passing the previous element
 * lets an entry with the same origin leave out its repeated origin header.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.toHourMinuteString
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * 배차 정보를 표시하는 요소입니다.
 *
 * @property startTime 배차 시작 시간입니다. 00시 00분을 기준으로 한 밀리초로 표시됩니다.
 * @property endTime 배차 종료 시간입니다. 00시 00분을 기준으로 한 밀리초로 표시됩니다.
 * @property from 어디에서 오는 배차인지를 설명합니다.
 * @property condition 어떤 요일 기준인지 설명합니다.
 */
class TimeElement(
    var startTime: Long? = null,
    var endTime: Long? = null,
    var from: From? = null,
    var condition: DayCondition? = null
) : InfoElement() {

    override val type: InfoElementType
        get() = InfoElementType.time

    /**
     * Adds the origin and condition weights to the base weight, and counts a missing one as 0.
     */
    override val orderValue: Int get() =
        super.orderValue
            .plus(from?.orderValue ?: 0)
            .plus(condition?.orderValue ?: 0)

    /**
     * 두 개의 시간들을 파싱하여 _startTime_과 _endTime_ 변수에 저장합니다.
     *
     * @param string "~" 또는 "-"로 이루어진 문자열 (예: "00:00~01:00", "00시 00분-15시 00분")
     * @return 인스턴스 자신
     */
    fun parseStartEndTime(string: String) = apply {
        val separators = arrayOf(
            "-",
            "~"
        )

        val noWhitespaces = string.noWhitespaces
        var bothTimes: Array<String> = arrayOf()

        run {
            // Each separator that is found overwrites bothTimes, so "~" wins when a string holds
            // both separators. For example, "00:00~01:00" splits into "00:00" and "01:00".
            separators.forEach { regex ->
                if (noWhitespaces.contains(regex)) {
                    bothTimes = noWhitespaces.split(regex).toTypedArray()
                }
            }
        }

        // If no separator is present, or there are three or more parts as in "1-2-3", both times
        // keep their earlier values.
        if (bothTimes.size != 2) return@apply

        // A part that does not parse sets that time to null instead of failing.
        startTime = bothTimes[0].toMillisecondsOrNull()
        endTime = bothTimes[1].toMillisecondsOrNull()
    }

    override fun isValid(): Boolean = when {
            startTime != null -> true
            endTime != null -> true
            else -> false
        }

    override fun toString(previousElement: InfoElement?) =
        toStringLines.toMutableList()
            .apply {
                (previousElement as? TimeElement)?.let {
                    // Index 0 is the origin header only when from is non-null, so a run of entries
                    // with the same origin shows that header once.
                    if (from != null && from == it.from) removeAt(0)
                }
            }
            .joinToString(separator = "\n")

    val toStringLines: List<String>
        get() =
            mutableListOf<String>()
                .apply {
                    // The origin gets a line of its own that ends in ": ".
                    from?.toString()?.let { add("$it: ") }
                }
                .apply {
                    val conditionPart =
                        mutableListOf<String>()
                            .apply {
                                condition?.toString()?.let { add("$it: ") }
                            }

                    val timePart =
                        mutableListOf<String>()
                            .apply {
                                startTime
                                    ?.toHourMinuteString()
                                    ?.let { add(it) }
                                endTime
                                    ?.toHourMinuteString()
                                    ?.let { add(it) }
                            }
                            .run {
                                // With both times the part reads "start ~ end", and with only one
                                // time it is that time alone.
                                if (isNotEmpty()) conditionPart.add(this.joinToString(separator = " ~ "))
                            }

                    // A condition with no times still yields a line such as "condition: ".
                    if (conditionPart.isNotEmpty()) add(conditionPart.joinToString(separator = ""))
                }
                .let {
                    // Below an origin header, every later line is indented by four spaces.
                    if (from != null) it.mapIndexed { index, s -> if (index > 0) "    $s" else s }.toMutableList()
                    else it
                }

    override fun toString() = toStringLines.joinToString(separator = "\n")

    override fun isSimilarTo(other: InfoElement): Boolean =
        type == other.type
                && (other as? TimeElement)?.let {
                    // Start and end times are ignored here, so only the origin and the condition
                    // have to match.
                    from == it.from && condition == it.condition
                } ?: false
}
