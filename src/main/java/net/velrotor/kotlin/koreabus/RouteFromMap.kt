/*
 * Fills a Route from a loosely typed map, such as decoded JSON, by reading each property through
 * typedValue. typedValue accepts either a value already of the wanted type or its string form, and
 * yields null when the key is absent or conversion fails.
 */
package net.velrotor.kotlin.koreabus

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.toBooleanOrNullAdvanced
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toFloatOrNullAdvanced
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class RouteFromMap : Route(), FromMap {
    override fun setPropertiesFrom(map: Map<String, Any?>) {
        // areaCode is only cast, never parsed, so a string such as "11" reaches Area.from as null.
        area = Area.from(map["areaCode"] as? Int)
        routeID = map.typedValue<String>("routeID")
        name = map.typedValue<String>("name")
        region = map.typedValue<String>("region")
        type = map.typedValue<String>("type")
        firstBusStopName = map.typedValue<String>("firstBusStopName")
        lastBusStopName = map.typedValue<String>("lastBusStopName")
        meta = map.typedValue<JsonObject>("meta")
    }
}

// Reads the value for the key as T, parsing its string form when it is not already a T.
private inline fun <reified T : Any> Map<String, Any?>.typedValue(key: String): T? {
    // A missing key and an explicit null value both return null before any conversion.
    val value = this[key] ?: return null
    val string = value.toString()
    val converted: Any? = when (T::class) {
        // Non-string values fall back to toString, so the number 7 becomes "7".
        String::class -> (value as? String) ?: string
        Boolean::class -> (value as? Boolean) ?: string.toBooleanOrNullAdvanced()
        Int::class -> (value as? Int) ?: string.toIntOrNullAdvanced()
        Double::class -> (value as? Double) ?: string.toDoubleOrNullAdvanced()
        Float::class -> (value as? Float) ?: string.toFloatOrNullAdvanced()
        JsonObject::class -> (value as? JsonObject) ?: string.toJsonObjectOrNull()
        else -> {
            // Unsupported types only print to standard output and yield null; nothing is thrown.
            println("Map.v not supported type: ${T::class}")
            null
        }
    }
    // The safe cast turns the untyped result into T, and a failed parse stays null.
    return converted as? T
}
