/*
 * Models the kind of day or period that a timetable entry applies to, as fixed singleton objects
 * plus a Custom wrapper for text that matches none of them. parse turns a label into one of these
 * values, and returns null when nothing is left after whitespace removal. orderValue gives each
 * value a sort rank, which compareTo uses, and toString gives the display label.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.noWhitespaces

sealed class DayCondition : Comparable<DayCondition> {

    object weekday : DayCondition() // 평일
    object weekend : DayCondition() // 주말
    object saturday : DayCondition() // 토요일
    object sunday : DayCondition() // 일요일
    object holiday : DayCondition() // 공휴일
    object fridayAndWeekendAndHoliday : DayCondition() // 금,토,일,공휴일
    object weekendAndHoliday : DayCondition() // 토,일,공휴일
    object holidayWithoutSaturday : DayCondition() // 공휴일(토요일 제외)
    object holidayWithSaturday : DayCondition() // 공휴일(토요일 포함)
    object rushHour : DayCondition() // 출퇴근시
    object normal : DayCondition() // 평상시
    object vacation : DayCondition() // 방학
    object greatHolydayOrEvent : DayCondition() // 명절/행사

    /**
     * Holds the unmatched text from parse. Because this is a data class, two Custom values with
     * the same text are equal.
     */
    data class Custom(val value: String): DayCondition() {
        override fun toString(): String {
            return value
        }
    }

    /**
     * Rush hour and normal (10, 11) rank before weekday (20), and the combined holiday variants
     * (61 to 64) come just after holiday (60). Every Custom shares rank 72, so Custom values
     * compare as equal to each other.
     */
    val orderValue: Int
        get() {
            return when (this) {
                is weekday -> 20
                is weekend -> 30
                is saturday -> 40
                is sunday -> 50
                is holiday -> 60
                is rushHour -> 10
                is normal -> 11
                is fridayAndWeekendAndHoliday -> 61
                is weekendAndHoliday -> 62
                is holidayWithoutSaturday -> 63
                is holidayWithSaturday -> 64
                is vacation -> 70
                is greatHolydayOrEvent -> 71
                is Custom -> 72
            }
        }

    override fun toString(): String {
        return when (this) {
            is weekday -> "평일"
            is weekend -> "주말"
            is saturday -> "토요일"
            is sunday -> "일요일"
            is holiday -> "공휴일"
            is rushHour -> "출퇴근시"
            is normal -> "평상시"
            is fridayAndWeekendAndHoliday -> "금요일 및 주말 및 공휴일"
            is weekendAndHoliday -> "주말 및 공휴일"
            is holidayWithoutSaturday -> "공휴일(토요일 제외)"
            is holidayWithSaturday -> "공휴일(토요일 포함)"
            is vacation -> "방학"
            is greatHolydayOrEvent -> "명절/행사"
            is Custom -> value
        }
    }

    /**
     * The result is the rank difference, so a negative value means this one sorts first. For
     * example, weekday against holiday gives 20 - 60 = -40.
     */
    override fun compareTo(other: DayCondition): Int {
        return orderValue - other.orderValue
    }

    companion object {
        fun parse(string: String): DayCondition? {
            // Matching uses the noWhitespaces form of the input, so labels that differ only in
            // spacing match the same key. Several spellings and day orders map to one object, for
            // example both orderings of the Saturday/Sunday list map to weekend.
            return when (string.noWhitespaces) {
                "주말"-> weekend
                "월-금"-> weekday
                "월~금"-> weekday
                "월요일-금요일"-> weekday
                "월요일~금요일"-> weekday
                "평일"-> weekday
                "평시"-> normal
                "평상시"-> normal
                "월,화,수,목,금"-> weekday
                "금,토,일,공휴일"-> fridayAndWeekendAndHoliday
                "일,금,토,공휴일"-> fridayAndWeekendAndHoliday
                "일,토,공휴일"-> weekendAndHoliday
                "토,일,공휴일" -> weekendAndHoliday
                "토,일"-> weekend
                "일,토"-> weekend
                "일"-> sunday
                "토"-> saturday
                "토요일"-> saturday
                "일요일"-> sunday
                "휴일"-> holiday
                "공휴일"-> holiday
                "출근시"-> rushHour
                "퇴근시"-> rushHour
                "출퇴근시"-> rushHour
                "주중"-> weekday
                else-> {
                    // Computes the same noWhitespaces form as the when subject. An empty result
                    // gives null rather than a Custom with no text.
                    val trimmed = string.noWhitespaces
                    return if (trimmed.isEmpty())
                        null
                    else
                        Custom(trimmed)
                }
            }
        }
    }
}
