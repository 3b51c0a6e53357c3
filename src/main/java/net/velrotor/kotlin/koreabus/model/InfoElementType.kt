/*
 * Lists the kinds of information element, each with a sort rank and a display label. Elements sort
 * in declaration order from section (1000) to text (9000), and unknown sorts last at 99999.
 */
package net.velrotor.kotlin.koreabus.model

enum class InfoElementType {
    unknown,
    section,
    time,
    interval,
    duration,
    length,
    count,
    company,
    garage,
    text;

    val orderValue: Int
        get() {
            return when(this) {
                unknown -> 99999
                section -> 1000
                time -> 2000
                interval -> 3000
                duration -> 4000
                length -> 5000
                count -> 6000
                company -> 7000
                garage -> 8000
                text -> 9000
            }
        }

    override fun toString(): String {
        return when(this) {
            unknown -> "unknown"
            section -> "구간"
            time -> "운행시간"
            interval -> "배차간격"
            duration -> "소요시간"
            length -> "운행거리"
            count -> "운행횟수"
            company -> "운수업체"
            garage -> "차고지"
            // The empty label is used only when a TextElement has no name, because
            // InfoElement.toString prefers the name as the heading.
            text ->  ""
        }
    }
}
