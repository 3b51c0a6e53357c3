/*
 * Wraps the fused location provider in one shared companion object that asks for location
 * permission, runs short bursts of location updates and keeps the last fix saved in the app's
 * SharedPreferences. A permission request starts in showPermissionDialog, which queues the
 * caller's completion and shows one explanation dialog before the system prompt; the activity must
 * then pass its result into onRequestPermissionsResult, which answers every queued completion at
 * once. Updates run from startUpdates through locationCallback, which stores the best fix in
 * lastKnownLocation and pushes it to every registered Observer. Preference writes go through
 * saveConfiguration, so each one also reaches Configuration.notifyConfigurationChanged.
 */
package net.velrotor.android.koreabus.manager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import java.util.Timer
import java.util.TimerTask
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.activity.SuperActivity
import net.velrotor.android.koreabus.activity.showConfirmDialog

class LocationManager {

    /**
     * Called on the main looper, once per delivered batch, with the most accurate point of that
     * batch.
     */
    interface Observer {
        fun onLocationReceived(latLng: LatLng)
    }

    /**
     * All state lives here, so every screen shares one provider, one permission queue and one
     * update session.
     */
    companion object {

        private val locationProvider = LocationServices.getFusedLocationProviderClient(KoreaBusApplication.context)
        /**
         * Set to true by startUpdates and cleared by stopUpdates or by the flag timer once the
         * requested duration has passed.
         */
        var isUpdating: Boolean = false
            private set

        /**
         * Each assignment writes both coordinates to preferences as Float, which keeps about seven
         * significant digits, and assigning null removes both keys.
         */
        var lastKnownLocation: LatLng? = null
            set(value) {
                field = value
                val latitude = value?.latitude?.toFloat()
                saveConfiguration(Configuration.Key.LAST_KNOWN_LOCATION_LATITUDE) {
                    if (latitude == null) remove(it) else putFloat(it, latitude)
                }
                val longitude = value?.longitude?.toFloat()
                saveConfiguration(Configuration.Key.LAST_KNOWN_LOCATION_LONGITUDE) {
                    if (longitude == null) remove(it) else putFloat(it, longitude)
                }
            }

        /**
         * Non-null only while the explanation dialog is on screen, so a second request can't stack
         * another dialog on top of it.
         */
        private var permissionAlert: AlertDialog? = null
        /**
         * Completions wait here until onRequestPermissionsResult runs, then are all invoked with
         * the same result and cleared.
         */
        private val holdingPermissionCompletions: MutableList<(Boolean) -> Unit> = mutableListOf()
        var updatingFlagTimer: Timer? = null

        // 설정값을 기록하고 변경 사실을 알림
        private fun saveConfiguration(key: Configuration.Key, write: SharedPreferences.Editor.(String) -> Unit) {
            // apply() writes in the background, and the change is announced right away rather than
            // after the write reaches disk.
            val editor = KoreaBusApplication.instance
                .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                .edit()
            editor.write(key.string)
            editor.apply()
            Configuration.notifyConfigurationChanged(key)
        }

        /**
         * If permission is missing, the prompt was already answered once and
         * forceRequestPermission is false, neither branch runs and completion is not invoked; the
         * settings branch doesn't invoke it either.
         */
        fun showPermissionDialog(activity: SuperActivity, forceRequestPermission: Boolean, completion: (Boolean) -> Unit) {
            // 권한 부여가 허락된 경우
            if (ActivityCompat.checkSelfPermission(
                    KoreaBusApplication.context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                    KoreaBusApplication.context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                saveConfiguration(Configuration.Key.IS_LOCATION_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN) {
                    putBoolean(it, false)
                }
                completion(true)
            }

            // 권한 부여 묻는 창을 한 번도 띄운 적이 없거나 강제로 띄우는 경우
            else if (
                KoreaBusApplication.context
                    .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                    .getInt(Configuration.Key.IS_LOCATION_PERMISSION_DETERMINED.string, 0) == 0 ||
                forceRequestPermission
            ) {
                // Set by onRequestPermissionsResult when the user denies and no permission asks
                // for a rationale any more, which is how the system signals that it won't show the
                // prompt again.
                val isDeniedWithNeverAskAgain = KoreaBusApplication.context
                    .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                    .getBoolean(Configuration.Key.IS_LOCATION_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN.string, false)

                // 다시 묻지 않기 상태일 때에는 앱 설정 창으로 안내
                if (isDeniedWithNeverAskAgain) {
                    activity.showConfirmDialog(
                        activity.getString(R.string.location_permission_denied),
                        activity.getString(R.string.location_permission_denied_info),
                        activity.getString(R.string.app_info)
                    ) {
                        KoreaBusApplication.startActivityForApplicationSettings(activity)
                    }
                }

                // 위치 권한 부여를 요청하는 대화 상자를 표시함
                else {
                    val showPermissionWindow = {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                            RequestCode.LOCATION_PERMISSION.int
                        )
                    }

                    // 권한 부여 대기열에 사후 작업 추가
                    holdingPermissionCompletions.add(completion)

                    // 위치 권한 부여를 요청하는 대화 상자가 표시되지 않은 경우에만 띄움
                    if (permissionAlert == null) {
                        permissionAlert = with(AlertDialog.Builder(activity)) {
                            setCancelable(false)
                            setTitle(R.string.location_permission_info_title)
                            setMessage(R.string.location_permission_info)
                            // Opens the system prompt, whose answer comes back through the
                            // activity into onRequestPermissionsResult with this request code.
                            setNeutralButton(R.string.next) { _, _ -> showPermissionWindow.invoke() }
                            setOnCancelListener { showPermissionWindow.invoke() }
                            setOnDismissListener {
                                // Clearing the reference lets a later call show a fresh dialog,
                                // including after the lifecycle observer below dismisses it.
                                permissionAlert = null
                            }
                            show()
                        }.also { alert ->
                            // A screen destroyed while it shows the dialog dismisses it, so that
                            // the next screen can show it again.
                            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_DESTROY) alert.dismiss()
                            })
                        }
                    }
                }
            }
        }

        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode == RequestCode.LOCATION_PERMISSION.int) {
                // Either fine or coarse is enough, as in showPermissionDialog. An empty
                // grantResults (an interrupted request) counts as not permitted.
                val isPermitted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                if (isPermitted) {
                    saveConfiguration(Configuration.Key.IS_LOCATION_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN) {
                        putBoolean(it, false)
                    }
                }
                else {
                    // No permission asking for a rationale after a denial is read as the
                    // never-ask-again state; if either fine or coarse still asks, the flag is left
                    // unchanged.
                    if (permissions.firstOrNull { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } == null) {
                        saveConfiguration(Configuration.Key.IS_LOCATION_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN) {
                            putBoolean(it, true)
                        }
                    }
                }
                // Completions run before IS_LOCATION_PERMISSION_DETERMINED is written, so a
                // completion that calls showPermissionDialog again still sees the old value.
                holdingPermissionCompletions.forEach { completion -> completion.invoke(isPermitted) }
                holdingPermissionCompletions.clear()
                saveConfiguration(Configuration.Key.IS_LOCATION_PERMISSION_DETERMINED) {
                    putInt(it, 1)
                }
            }
        }

        @SuppressLint("MissingPermission")
        fun startUpdates(duration: Long = 5_000L) {
            // Drops any running session first, so calling again restarts the window instead of
            // adding a second stream to the same callback.
            locationProvider.removeLocationUpdates(locationCallback)
            updatingFlagTimer?.cancel()
            updatingFlagTimer = null
            // With the default 5_000 ms and a 500 ms interval, the provider can deliver roughly
            // ten updates before the request expires by itself.
            val request = LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(500L)
                .setFastestInterval(500L)
                .setExpirationDuration(duration)
            locationProvider.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            isUpdating = true
            // The provider gives no callback when the request expires, so this timer is what turns
            // isUpdating back to false.
            startFlagTimer(duration)
        }

        fun stopUpdates() {
            locationProvider.removeLocationUpdates(locationCallback)
            isUpdating = false
            updatingFlagTimer?.cancel()
            updatingFlagTimer = null
        }

        /**
         * Timer runs its task on its own background thread, so isUpdating is cleared off the main
         * looper.
         */
        private fun startFlagTimer(delay: Long) {
            updatingFlagTimer?.cancel()
            updatingFlagTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        isUpdating = false
                    }
                }, delay)
            }
        }

        private val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                // Location.accuracy is a radius in meters, so the smallest value wins: among fixes
                // of 30 m and 12 m, the 12 m one is kept; an empty batch is ignored.
                val location = result.locations.minByOrNull { it.accuracy } ?: return
                val latLng = LatLng(location.latitude, location.longitude)
                // Saved before the observers are called, so they can read lastKnownLocation and
                // get the same point.
                lastKnownLocation = latLng
                observers.forEach { it.onLocationReceived(latLng) }
            }
        }

        /**
         * Being a set, registering the same observer twice delivers each point once; observers are
         * held strongly until removeObserver is called.
         */
        private val observers: MutableSet<Observer> = mutableSetOf()

        // 저장된 마지막 위치를 불러옴
        init {
            // Assigning through the setter writes the loaded values straight back to preferences.
            // Zero is the default for a missing key, so a stored zero coordinate is treated as no
            // saved location.
            lastKnownLocation = KoreaBusApplication.context
                .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                .getFloat(Configuration.Key.LAST_KNOWN_LOCATION_LATITUDE.string, 0F)
                .let { latitude ->
                    KoreaBusApplication.context
                        .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                        .getFloat(Configuration.Key.LAST_KNOWN_LOCATION_LONGITUDE.string, 0F)
                        .let { longitude ->
                            if (latitude == 0F || longitude == 0F) {
                                null
                            } else {
                                LatLng(latitude.toDouble(), longitude.toDouble())
                            }
                        }
                }
        }

        fun addObserver(observer: Observer) {
            observers.add(observer)
        }

        fun removeObserver(observer: Observer) {
            observers.remove(observer)
        }
    }
}
