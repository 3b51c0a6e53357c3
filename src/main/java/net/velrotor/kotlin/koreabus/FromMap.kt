/*
 * Lets search fill an object built without arguments from a row's column map.
 */
package net.velrotor.kotlin.koreabus

internal interface FromMap {
    fun setPropertiesFrom(map: Map<String, Any?>)
}
