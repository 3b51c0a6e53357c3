/*
 * Grows map bounds to three times their span on each axis by moving each corner out by the full
 * width and height.
 */
package net.velrotor.android.koreabus.utility

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

fun LatLngBounds.expanded(): LatLngBounds {
    val longitudeDistance = northeast.longitude - southwest.longitude
    val latitudeDistance = northeast.latitude - southwest.latitude
    // For latitudes 37.0 to 37.2, the span of 0.2 gives expanded bounds of 36.8 to 37.4.
    val southwestExpanded = LatLng(southwest.latitude - latitudeDistance, southwest.longitude - longitudeDistance)
    val northeastExpanded = LatLng(northeast.latitude + latitudeDistance, northeast.longitude + longitudeDistance)
    return LatLngBounds(southwestExpanded, northeastExpanded)
}
