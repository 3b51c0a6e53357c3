/*
 * Serves as the base type of the bus model objects. Its companion builds parameterised INSERT
 * statements for the legacy database from a Route or a BusStop, mapping each model field to a
 * named placeholder that sqlBinded fills in. Any other subtype ends in an IllegalStateException
 * from error.
 */
package net.velrotor.kotlin.koreabus.model

import net.velrotor.kotlin.utility.LogUtility
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.sqlBinded

abstract class DataObject {
    open var isSearchRequiredWhenReloadFailed = false

    companion object {
        const val META_SUBTITLE_COMPONENTS_KEY = "subtitleComponents"

        var log = LogUtility()

        fun sqlForInsertToLegacyDB(item: DataObject) : String {
            return when (item) {
                is Route -> {
                    // The route's description joins the region with either its direction or "first
                    // ~ last". For example, region "Seoul" with no direction and stops "A" and "B"
                    // gives "Seoul, A ~ B", and with neither the description is an empty string.
                    var desc = mutableListOf<String>()
                    val region = item.region
                    val direction = item.direction
                    val firstBusStopName = item.firstBusStopName
                    val lastBusStopName = item.lastBusStopName
                    if (String.isNotEmpty(region)) desc.add(region!!)
                    // without a direction, describe the route by its first and last stops
                    if (String.isNotEmpty(direction)) desc.add(direction!!)
                    else if (String.isNotEmpty(firstBusStopName) && String.isNotEmpty(lastBusStopName)) desc.add("$firstBusStopName ~ $lastBusStopName")

                    "INSERT INTO route (area, routeid, routeno, routetype, routedir, meta) VALUES (:area, :routeid, :routeno, :routetype, :routedir, :meta);".sqlBinded(mapOf(
                        "area" to item.area.code,
                        "routeid" to item.routeID,
                        "routeno" to item.name,
                        "routetype" to item.type,
                        "routedir" to desc.joinToString(", "),
                        "meta" to item.meta
                    ))
                }
                is BusStop -> {
                    "INSERT INTO bus_stop (area, bstopid, shortbstopid, bstopnm, longitude, latitude, direction, meta) VALUES (:area, :bstopid, :shortbstopid, :bstopnm, :longitude, :latitude, :direction, :meta);".sqlBinded(mapOf(
                        "area" to item.area.code,
                        "bstopid" to item.busStopID,
                        "shortbstopid" to item.shortBusStopID,
                        "bstopnm" to item.name,
                        "longitude" to item.longitude,
                        "latitude" to item.latitude,
                        "direction" to item.direction,
                        "meta" to item.meta
                    ))
                }
                else -> error("generate insert SQL failed.(item = $item)")
            }
        }
    }
}
