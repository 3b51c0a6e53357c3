package net.velrotor.android.koreabus.utility

/**
 * One shared instance, called as log.w and log.e.
 */
val log = FirebaseLogUtility()
