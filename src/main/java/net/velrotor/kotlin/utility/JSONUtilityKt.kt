/*
 * Reads Gson elements as Kotlin types chosen by the reified parameter, giving null instead of
 * throwing when a member is missing, the type is unsupported or the conversion fails. A separate
 * helper copies every member of one object into another.
 */
@file:JvmName("JSONUtilityKt")

package net.velrotor.kotlin.utility

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Same conversion as asOrNull but looked up by member name; a JSON null member comes back as
 * JsonNull, whose conversions throw and so end as null.
 */
inline fun <reified T : Any> JsonObject.getSafety(memberName: String) : T? {
    val element = get(memberName) ?: return null

    return try {
        when (T::class) {
            JsonObject::class -> element.asJsonObject as T
            JsonArray::class -> element.asJsonArray as T
            String::class -> element.asString as T
            Int::class -> element.asInt as T
            Long::class -> element.asLong as T
            Double::class -> element.asDouble as T
            Float::class -> element.asFloat as T
            Boolean::class -> element.asBoolean as T
            else -> null
        }
    } catch (exc: Exception) {
        null
    }
}

/**
 * Mutates the receiver: each key of other replaces any existing entry, so on duplicate keys
 * other's value wins.
 */
fun JsonObject.merge(other: JsonObject) {
    other.keySet().forEach {
        remove(it)
        add(it, other[it])
    }
}

/**
 * A null element, an unsupported type or a failed conversion all give null instead of throwing.
 */
inline fun <reified T : Any> JsonElement?.asOrNull(): T? {
    if (this == null) return null
    return try {
        when (T::class) {
            JsonObject::class -> asJsonObject as T
            JsonArray::class -> asJsonArray as T
            String::class -> asString as T
            Int::class -> asInt as T
            Long::class -> asLong as T
            Double::class -> asDouble as T
            Float::class -> asFloat as T
            Boolean::class -> asBoolean as T
            else -> null
        }
    } catch (exc: Exception) {
        null
    }
}

/**
 * Same result as asOrNull under another name.
 */
inline fun <reified T : Any> JsonElement?.getAs(): T? = asOrNull()
