/*
 * Formats a second count as minutes and seconds, dropping zero parts: 125 gives 2분 5초, 120 gives
 * 2분, 0 gives 0초.
 */
package net.velrotor.kotlin.utility

fun Int.toMinutesSeconds(): String {
    val strings = arrayListOf<String>()

    val minute = this / 60

    if (minute != 0) {
        strings.add("${minute}분")
    }

    val second = this % 60

    if (second != 0 || strings.isEmpty()) {
        strings.add("${second}초")
    }

    return strings.joinToString(" ")
}

fun Int.padStartIfOverZero(length: Int, padChar: Char): String? {
    // Zero still pads; only negatives give null.
    if(this < 0) return null
    return this.toString().padStart(length, padChar)
}
