/*
 * Pairs a meter distance with its reference point and renders it as text from a string resource
 * chosen by that reference.
 */
package net.velrotor.android.koreabus.model

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.kotlin.utility.asMeterToDistance

class Distance(val type: Type, private val distanceMeter: Double) {
    enum class Type { FROM_ME, FROM_SELECTED_MARKER}

    override fun toString(): String {
        // The meter value goes through asMeterToDistance before filling the chosen format.
        return KoreaBusApplication.context.getString(
            when(type) {
                Type.FROM_ME -> R.string.distance_from_me_format
                Type.FROM_SELECTED_MARKER -> R.string.distance_from_selected_marker_format
            },
            distanceMeter.asMeterToDistance()
        )
    }
}
