package net.velrotor.android.koreabus.utility

/**
 * One shared instance, called as Log.w and Log.e.
 */
val Log = FirebaseLogUtility()
