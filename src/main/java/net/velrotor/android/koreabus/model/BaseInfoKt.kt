/*
 * Adds bus-stop helpers for a map position and a straight-line distance in meters, and fills an
 * empty route arrival list with one negative message.
 */
package net.velrotor.android.koreabus.model

import android.location.Location

import com.google.android.gms.maps.model.LatLng

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.koreabusappcore.model.ArrivalInfo
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route

val BusStop.location: LatLng?
    get() {
        // A zero in either coordinate counts as no position, giving null rather than a point at
        // 0.0.
        if (latitude == 0.0 || longitude == 0.0) {
            return null
        } else {
            return LatLng(latitude, longitude)
        }
    }

fun BusStop.distanceMeterFrom(latLng: LatLng): Double {
    // distanceBetween puts meters at index 0 and bearings after it; only index 0 is returned.
    val resultInfo = FloatArray(3)
    Location.distanceBetween(latitude, longitude, latLng.latitude, latLng.longitude, resultInfo)
    return resultInfo[0].toDouble()
}

fun Route.setNegativeArrivalInfoIfEmpty() {
    if (arrivalInfos.isNotEmpty()) {
        return
    }

    arrivalInfos.add(
        ArrivalInfo(
            KoreaBusApplication.context.getString(R.string.no_route_arrival_info),
            BaseInfo.Content.Style.NEGATIVE
        )
    )
}
