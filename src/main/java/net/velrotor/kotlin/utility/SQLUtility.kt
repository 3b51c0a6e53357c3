/*
 * Expands named placeholders written as ":key" in SQL text into literal SQL, returning one
 * flattened line. SubSQL values are spliced in first as raw text. Every other value is then
 * rendered as a literal in a single regex pass, so placeholders carried in by spliced SubSQL text
 * get bound too.
 */
package net.velrotor.kotlin.utility

import com.google.gson.JsonObject

fun String.sqlBinded(bindings: Map<String, Any?>): String {
    var result = this
    for ((key, value) in bindings) {
        val keyValue = ":$key"
        (value as? SubSQL)?.let {
            result = result.replace(keyValue, it.getString())
        }
    }
    // Only these keys go into the regex; SubSQL keys were already consumed by plain text
    // replacement.
    val valueBindings = bindings.filterValues { it !is SubSQL }
    if (valueBindings.isNotEmpty()) {
        // Longest keys come first so a longer name wins over its prefix: keys "id" and "idx" give
        // ":(idx|id)", and ":idx" is never read as ":id" followed by "x".
        val pattern = valueBindings.keys
                .sortedByDescending { it.length }
                .joinToString("|", prefix = ":(", postfix = ")") { Regex.escape(it) }
                .toRegex()
        result = pattern.replace(result) { match ->
            when (val value = valueBindings[match.groupValues[1]]) {
                // A key bound to null matches and is rendered as the SQL keyword NULL.
                null -> "NULL"
                is String -> "'${value.replace("'", "''")}'"
                is JsonObject -> "'${value.toString().replace("'", "''")}'"
                else -> "${value}"
            }
        }
    }
    // Line breaks become spaces everywhere, including inside quoted values just substituted.
    return result.replace("\r", " ").replace("\n", " ")
}

/**
 * SQL text that sqlBinded puts in place of its key as it is, not as a quoted value.
 */
class SubSQL(private val sql: String) {
    fun getString(): String = sql
}
