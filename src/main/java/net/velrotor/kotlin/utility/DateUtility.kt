/*
 * Formats millisecond durations as text; each converts to Int first, so values beyond Int range
 * wrap before dividing.
 */
package net.velrotor.kotlin.utility

fun Long.toHourMinuteString() : String {
    // 3,723,000 ms gives hour 1 and minute 2, printed "01:02"; hours are not limited to 24.
    val hour = toInt() / 1000 / 60 / 60
    val minute = toInt() / 1000 / 60 % 60

    return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
}

fun Long.toMinuteString() : String {
    val minute = toInt() / 1000 / 60

    return "${minute}분"
}

fun Long.toMinuteSecondString() : String {
    val second = toInt() / 1000

    val minute = second / 60
    val minuteString = "${minute}분"

    val time = second % 60
    val timeString = "${time}초"

    return "$minuteString $timeString"
}
