/*
 * Declares a back-press callback that returns a Boolean to its caller.
 */
package net.velrotor.android.koreabus.utility

interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}
