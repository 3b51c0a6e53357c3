/*
 * Reads typed values from loosely typed maps and converts maps to Gson objects.
 */
@file:JvmName("MapUtilityKt")

package net.velrotor.kotlin.utility

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * A value already of the requested type is returned as is; otherwise its toString form is parsed,
 * so "12" gives Int 12 and unparsable text gives null. Long is not handled and yields null.
 */
inline fun <reified T : Any> Map<String, Any?>.v(key: String): T? {
    val any = get(key) ?: return null
    val value = any.toString()

    return when(T::class) {
        String::class -> any as? String ?: value
        Boolean::class -> any as? Boolean ?: value.toBooleanOrNullAdvanced()
        Int::class -> any as? Int ?: value.toIntOrNullAdvanced()
        Double::class -> any as? Double ?: value.toDoubleOrNullAdvanced()
        Float::class -> any as? Float ?: value.toFloatOrNullAdvanced()
        JsonObject::class -> any as? JsonObject ?: runCatching { value.toJsonObjectOrNull() }.getOrNull()
        else -> {
            println("Map.v not supported type: ${T::class}")
            null
        }
    } as? T
}

/**
 * Round-trips through Gson's JSON text; the !! throws if that text does not parse as an object.
 */
fun Map<String, Any?>.toJsonObject(): JsonObject {
    val data = Gson().toJson(this)

    return data.toJsonObjectOrNull()!!
}
