/*
 * Request codes, taken in declaration order from the shared counter.
 */
package net.velrotor.android.koreabus.manager

enum class RequestCode(val int: Int = requestCode++) {

    LOCATION_PERMISSION,
    PLACES_AUTO_COMPLETE,
    WRITE_EXTERNAL_STORAGE_PERMISSION,

}
