/*
 * Parses "lat,lng" text into a LatLng, with 0.0 for any part that is not a number.
 */
package net.velrotor.android.koreabus.utility

import com.google.android.gms.maps.model.LatLng

fun String.asLatLng(): LatLng {
    val split = split(",")
    return LatLng(split[0].toDoubleOrNull() ?: 0.0, split[1].toDoubleOrNull() ?: 0.0)
}
