/*
 * Lenient String extensions for null checks, boolean and number parsing, JSON, XML, URL encoding,
 * bracket and substring handling, Hangul decomposition, time parsing and HTML cleanup. The helpers
 * lean on each other: noWhitespaces feeds isNull, removeEmptyBrackets and both time parsers;
 * matches backs findInt; and the number parsers fall back on toBooleanOrNullAdvanced. None keeps
 * state between calls.
 */
package net.velrotor.kotlin.utility

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

fun String.Companion.isNull(string: String?): Boolean {
    if (string == null) {
        return true
    }
    // True also for the word "null" in any case with spaces, tabs or line breaks inside, e.g. " N
    // u L l ".
    return string.noWhitespaces.lowercase(Locale.getDefault()) == "null"
}

fun String.Companion.isEmpty(string: String?): Boolean {
    return string == null || string.isEmpty()
}

fun String.Companion.isNotEmpty(string: String?): Boolean {
    return string?.isNotEmpty() == true
}

fun String.toBooleanOrNullAdvanced(): Boolean? {
    val trues = arrayOf("true", "yes")
    val falses = arrayOf("false", "no")

    val lowerCase = this.trim().lowercase(Locale.getDefault())
    if (lowerCase in trues) {
        return true
    } else if (lowerCase in falses) {
        return false
    }

    // Numbers are parsed from the untrimmed text; any non-zero value is true, so "2" gives true
    // and "0.0" gives false.
    this.toIntOrNull()?.let { return it != 0 }
    this.toDoubleOrNull()?.let { return it != 0.0 }
    return null
}

fun String.toIntOrNullAdvanced(): Int? {
    this.toIntOrNull()?.let { return it }
    // Decimals are truncated toward zero: "3.9" gives 3 and "-3.9" gives -3; words like "yes" end
    // up as 1.
    this.toDoubleOrNull()?.let { return it.toInt() }
    this.toFloatOrNull()?.let { return it.toInt() }
    this.toBooleanOrNullAdvanced()?.let { return if (it) 1 else 0 }
    return null
}

fun String.toDoubleOrNullAdvanced(): Double? {
    this.toDoubleOrNull()?.let { return it }
    this.toFloatOrNull()?.let { return it.toDouble() }
    this.toIntOrNull()?.let { return it.toDouble() }
    this.toBooleanOrNullAdvanced()?.let { return if (it) 1.0 else 0.0 }
    return null
}

fun String.toFloatOrNullAdvanced(): Float? {
    this.toFloatOrNull()?.let { return it }
    this.toDoubleOrNull()?.let { return it.toFloat() }
    this.toIntOrNull()?.let { return it.toFloat() }
    this.toBooleanOrNullAdvanced()?.let { return if (it) 1f else 0f }
    return null
}

val String.urlEncoded: String
    @Throws(UnsupportedEncodingException::class)
    get() = URLEncoder.encode(this, "utf-8")

fun String.toJsonObjectOrNull(): JsonObject {
    // Never returns null: Gson throws when the text does not parse or is not a JSON object.
    return JsonParser.parseString(this).asJsonObject
}

/**
 * Each Hangul syllable split into its letters, compound vowels and final consonants into their
 * parts, so that a prefix typed syllable by syllable matches; other characters stay.
 */
val String.separatedKorean: String
    get() {
        val result = StringBuilder()
        for (char in this) {
            // Offset of the character within the Hangul syllable block; 11172 = 19 initials × 21
            // medials × 28 finals, so anything outside is copied as is.
            val index = char - '가'
            if (index < 0 || index >= 11172) {
                result.append(char)
                continue
            }
            // Each initial spans 588 = 21 × 28 syllables. For '한' the offset is 10588: 10588 / 588
            // = 18 gives ㅎ, 4 / 28 = 0 gives ㅏ, 4 % 28 = 4 gives ㄴ, so "ㅎㅏㄴ".
            result.append(KOREAN_INITIALS[index / 588])
            result.append(KOREAN_MEDIALS[index % 588 / 28])
            result.append(KOREAN_FINALS[index % 28])
        }
        return result.toString()
    }

private const val KOREAN_INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
private val KOREAN_MEDIALS = ("ㅏ ㅐ ㅑ ㅒ ㅓ ㅔ ㅕ ㅖ ㅗ ㅗㅏ ㅗㅐ ㅗㅣ ㅛ ㅜ ㅜㅓ ㅜㅔ ㅜㅣ ㅠ ㅡ ㅡㅣ ㅣ").split(" ")
/**
 * The leading space makes index 0 an empty string, so a syllable with no final consonant appends
 * nothing there.
 */
private val KOREAN_FINALS = (" ㄱ ㄲ ㄱㅅ ㄴ ㄴㅈ ㄴㅎ ㄷ ㄹ ㄹㄱ ㄹㅁ ㄹㅂ ㄹㅅ ㄹㅌ ㄹㅍ ㄹㅎ ㅁ ㅂ ㅂㅅ ㅅ ㅆ ㅇ ㅈ ㅊ ㅋ ㅌ ㅍ ㅎ").split(" ")

/**
 * Null when the text is not well-formed XML.
 */
fun String.asXMLDocument(): Document? {
    return try {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(byteInputStream())
    } catch (exc: Exception) {
        null
    }
}

/**
 * Removes only space, tab, LF and CR; other Unicode whitespace stays.
 */
val String.noWhitespaces: String
    get() {
        return this
                .replace(" ", "")
                .replace("\t", "")
                .replace("\n", "")
                .replace("\r", "")
    }

fun String.matches(pattern: String): Array<String> {
    // Collects the text of every non-overlapping match, in order.
    val matchResults = pattern.toRegex().findAll(this)

    val result = mutableListOf<String>()
    matchResults.forEach {
        result.add(it.value)
    }

    return result.toTypedArray()
}

fun String.findInt(): Int? {
    // First run of digits with no sign: "ab12cd34" gives 12, "-5" gives 5, and a run too long for
    // Int gives null.
    return this.matches("[0-9]+").firstOrNull()?.toIntOrNull()
}

/**
 * Deletes bracket or quote pairs that hold only whitespace, e.g. "a ( ) b[]" becomes "a  b".
 */
fun String.removeEmptyBrackets(): String {
    var result = this

    val brackets = arrayOf("()", "[]", "{}", "\"\"", "''")

    brackets.forEach {
        val openBracket = it.substring(0, 1)
        val closeBracket = it.substring(1)

        for (substring in result.substringsInBracket(openBracket, closeBracket)) {
            if (substring.noWhitespaces.isEmpty()) {
                result = result.removeAll(openBracket + substring + closeBracket)
            }
        }
    }

    return result
}

/**
 * No nesting is tracked: each open pairs with the next close, so "(a(b)c)" yields only "a(b".
 */
fun String.substringsInBracket(open: String, close: String): Array<String> {
    val result = mutableListOf<String>()

    var startIndex = 0
    while (true) {
        val bracketStart = this.indexOf(open, startIndex = startIndex)
        if (bracketStart < 0) {
            break
        }

        val bracketEnd = this.indexOf(close, startIndex = bracketStart + open.length)
        if (bracketEnd < 0) {
            break
        }

        val substring = this.substring(bracketStart + open.length, bracketEnd)
        result.add(substring)

        // Scanning resumes after the close, so an unclosed open stops the search.
        startIndex = bracketEnd + 1
    }

    return result.toTypedArray()
}

fun String.substringBefore(string: String): String {
    val index = this.indexOf(string)
    return if (index < 0) {
        this
    } else {
        this.substring(0, index)
    }
}

/**
 * Negative indices count from the end: "hello" with -3 and -1 gives start 2, end 4, "ll". An end
 * past the length gives null; other bad ranges still throw from substring.
 */
fun String.substringAdvanced(startIndex: Int, endIndex: Int): String? {
    var start = startIndex
    var end = endIndex

    if (start < 0) {
        start += this.length
    }
    if (end < 0) {
        end += this.length
    }

    return if (this.length < end) {
        null
    } else {
        this.substring(start, end)
    }
}

fun String.removeEnds(string: String): String {
    var result = this

    if (this.endsWith(string)) {
        // Drops one trailing occurrence only; lastIndex + 1 is the length.
        result = this.substring(0, this.lastIndex + 1 - string.length)
    }

    return result
}

fun String.hexEscaped(): String {
    var result = this
    var from = 0

    while (true) {
        val index = result.indexOf("\\u", from)
        if (index < 0) {
            return result
        }

        val hexValue = result.substring(index + 2, minOf(index + 6, result.length))
        if (hexValue.length < 4 || !hexValue.all { it in "0123456789abcdefABCDEF" }) {
            // Invalid escapes are skipped by searching past them, which keeps the loop from
            // revisiting them.
            from = index + 2
            continue
        }
        val char = hexValue.toInt(16).toChar()
        result = result.replace("\\u$hexValue", char.toString())
    }
}

fun String.removeAll(string: String): String {
    return this.replace(string, "")
}

fun String.toMillisecondsOrNull(): Long? {
    val hourToMillis = 1000 * 60 * 60
    val minutesToMillis = 1000 * 60

    val trimmed = this.trim()

    // Four characters or a colon means clock time: "09:30" gives 9 × 3,600,000 + 30 × 60,000 =
    // 34,200,000. Hours and minutes are not range-checked.
    return if (trimmed.length == 4 || this.contains(":")) {
        val codes = trimmed.noWhitespaces.removeAll(":")

        if (codes.length != 4) {
            return null
        }

        val hours = codes.substring(0, 2).toIntOrNull()
        if (hours == null) {
            return null
        }

        val minutes = codes.substring(2).toIntOrNull()
        if (minutes == null) {
            return null
        }

        (hourToMillis * hours + minutesToMillis * minutes).toLong()
    } else if (trimmed.contains("시")) {
        // "3시 15분" splits into "3" and "15분", giving 3 h 15 min = 11,700,000 ms.
        val codes = trimmed.noWhitespaces.split("시")

        val hours = codes.firstOrNull()?.findInt()
        if (hours == null) {
            return null
        }

        // Text after the hour marker must contain the minutes, otherwise the input is rejected
        val minutes = if (codes.size > 1) {
            codes[1].findInt() ?: return null
        } else {
            0
        }

        (hourToMillis * hours + minutesToMillis * minutes).toLong()
    } else {
        // Text in neither format yields 0, not null.
        0L
    }
}

fun String.parseToMilliseconds(): Long? {
    val noWhitespacesString = this.noWhitespaces

    // The whole text must equal the first match, so "15분" or "15(분)" gives 900,000 ms while "15분
    // 후" falls through.
    if (noWhitespacesString == noWhitespacesString.matches("\\d+\\s*\\(?분\\)?").firstOrNull()) {
        val minutes = noWhitespacesString.findInt() ?: return null
        return minutes * 60L * 1000L
    }
    // Minutes and seconds, such as "5분20초"
    "(\\d+)분(\\d+)초".toRegex().matchEntire(noWhitespacesString)?.destructured?.let { (minutes, seconds) ->
        return (minutes.toLong() * 60L + seconds.toLong()) * 1000L
    }
    // Reached only when neither pattern fits the whole text.
    return null
}

fun String.htmlToPlainText(): String {
    // Strips everything from "<" to the nearest ">" on the same line: "<b>hi</b>" becomes "hi".
    return this.replace("\\<.*?>".toRegex(), "")
}

fun String.replaceHtmlSpecialChars(): String {
    // Tags are stripped before entities are decoded, so an encoded "&lt;b&gt;" survives as visible
    // text, and "&amp;" goes last, so "&amp;lt;" becomes "&lt;" rather than "<".
    var result = this.htmlToPlainText()
            .trim()
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("\t", " ")
            .replace("\r", " ")
            .replace("\n", " ")

    // Each pass halves runs of spaces until single spaces remain.
    while (true) {
        if (result.contains("  ")) {
            result = result.replace("  ", " ")
        } else {
            break
        }
    }

    return result.trim()
}
