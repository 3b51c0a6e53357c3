/*
 * Copies a loosely typed map into a BusStop's properties. Every property is overwritten, so a
 * missing key clears the old value to null.
 */
package net.velrotor.kotlin.koreabus

import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class BusStopFromMap : BusStop(), FromMap {
    override fun setPropertiesFrom(map: Map<String, Any?>) {
        // A non-Int areaCode, such as the String "11", is passed to Area.from as null.
        area          = Area.from(map["areaCode"] as? Int)
        busStopID         = map["busStopID"]?.toString()
        shortBusStopID    = map["shortBusStopID"]?.toString()
        name          = map["name"]?.toString()
        // A Double is kept as it is; any other value, such as the Int 127, is converted through
        // its string form.
        longitude     = map["longitude"]?.let { it as? Double ?: it.toString().toDoubleOrNullAdvanced() }
        latitude      = map["latitude"]?.let  { it as? Double ?: it.toString().toDoubleOrNullAdvanced() }
        meta          = map["meta"]?.let      { it as? JsonObject ?: it.toString().toJsonObjectOrNull() }
    }
}
