/*
 * Asks for the write-external-storage permission and reports the outcome to a caller's completion.
 * If the permission is already held, it clears the saved "denied with never ask again" flag and
 * calls the completion with true straight away. If that flag is set, it shows a dialog that opens
 * the app settings screen. Otherwise it first shows an explanation dialog, then queues the
 * completion and starts the system request. The activity must forward its permission result to
 * onRequestPermissionsResult, which updates the flag in shared preferences, notifies Configuration
 * and calls every queued completion.
 */
package net.velrotor.android.koreabus.manager

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.activity.SuperActivity
import net.velrotor.android.koreabus.activity.showConfirmDialog

class ExternalStorageManager {

    companion object {

        /**
         * Completions that are waiting for a result. Because the list lives in the companion
         * object, it is shared by every caller until onRequestPermissionsResult clears it.
         */
        private val holdingPermissionCompletions = ArrayList<(is_granted: Boolean)->Unit>()

        fun showPermissionDialog(activity: SuperActivity, completion: (is_granted: Boolean)->Unit) {
            // Checked against the application context, so the answer does not depend on which
            // activity asks.
            val isGranted = ActivityCompat.checkSelfPermission(KoreaBusApplication.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (isGranted) {
                // Clearing the flag here means a later revocation leads to a normal system prompt,
                // not the settings dialog.
                val key = Configuration.Key.IS_EXTERNAL_STORAGE_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN
                val editor = KoreaBusApplication.instance
                    .getSharedPreferences(KoreaBusApplication.applicationID, 0).edit()
                editor.putBoolean(key.string, false)
                editor.apply()
                Configuration.notifyConfigurationChanged(key)
                completion(true)
                return
            }

            val isPermissionDenied: Boolean = KoreaBusApplication.context
                .getSharedPreferences(KoreaBusApplication.applicationID, 0)
                .getBoolean(Configuration.Key.IS_EXTERNAL_STORAGE_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN.string, false)

            // When the permission was denied with "never ask again", the system shows no prompt,
            // so the user is sent to the app settings screen instead.
            if (isPermissionDenied) {
                activity.showConfirmDialog(
                    activity.getString(R.string.external_storage_permission_denied),
                    activity.getString(R.string.external_storage_permission_denied_info),
                    activity.getString(R.string.app_info)
                ) { KoreaBusApplication.startActivityForApplicationSettings(activity) }
                return
            }

            // The completion is queued before the request, so it is already in the list when the
            // result callback runs.
            val requestPermissionFunction = {
                holdingPermissionCompletions.add(completion)

                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE ),
                    RequestCode.WRITE_EXTERNAL_STORAGE_PERMISSION.int
                )
            }

            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setTitle(R.string.external_storage_permission_info_title)
            builder.setMessage(R.string.external_storage_permission_info)
            // The button leads to the same request as a cancel, so the dialog only explains and
            // cannot turn the request down.
            builder.setNeutralButton(R.string.next) { _, _ ->
                requestPermissionFunction.invoke()
            }
            builder.setOnCancelListener {
                requestPermissionFunction.invoke()
            }
            builder.show()
        }

        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Results for other request codes return early and leave the queued completions in
            // place.
            if (requestCode != RequestCode.WRITE_EXTERNAL_STORAGE_PERMISSION.int) return

            // An empty grantResults array, as from an interrupted request, counts as not granted.
            val isGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            if (!isGranted) {
                // True when no requested permission would show a rationale. After a denial, this
                // marks the "never ask again" case.
                val willntShowRequestPermissionRationale = permissions.firstOrNull() {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                } == null

                // The non-empty check stops an interrupted request from setting the
                // never-ask-again flag.
                if (grantResults.isNotEmpty() && willntShowRequestPermissionRationale) {
                    val key = Configuration.Key.IS_EXTERNAL_STORAGE_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN
                    val editor = KoreaBusApplication.instance
                        .getSharedPreferences(KoreaBusApplication.applicationID, 0).edit()
                    editor.putBoolean(key.string, true)
                    editor.apply()
                    Configuration.notifyConfigurationChanged(key)
                }
            }
            else {
                val key = Configuration.Key.IS_EXTERNAL_STORAGE_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN
                val editor = KoreaBusApplication.instance
                    .getSharedPreferences(KoreaBusApplication.applicationID, 0).edit()
                editor.putBoolean(key.string, false)
                editor.apply()
                Configuration.notifyConfigurationChanged(key)
            }

            // Every queued completion gets the same result. The list is then cleared, so each
            // completion fires once.
            holdingPermissionCompletions.forEach {
                it(isGranted)
            }
            holdingPermissionCompletions.clear()
        }
    }
}
