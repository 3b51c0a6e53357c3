/*
 * Values of 1000 or more print as kilometres, e.g. 1500.0 gives 1.5km.
 */
package net.velrotor.kotlin.utility

fun Double.asMeterToDistance(): String {
    return if (this >= 1000) {
        String.format("%.1fkm", this / 1000)
    } else {
        String.format("%.1fm", this)
    }
}
