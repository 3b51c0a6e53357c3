/*
 * The first test grants location and opens the map from the main screen's near-stops button. It
 * reads the GoogleMap's markers through its private markers field, simulates a GPS fix, and
 * expects two stop markers with list rows ordered by distance. It then feeds a picked place back
 * as an activity result and expects a marker titled with that place. The second test covers the
 * explanation dialog and permission request. A closed screen's dialog is shown again on the next
 * screen, an interrupted request opens no map, and a coarse-only grant still opens it.
 */
package net.velrotor.android.koreabus.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MapActivityTest {
    @Test
    fun nearStopsFollowMyLocationByDistanceAndAPickedPlaceGetsAMarker() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = openScreen(MainActivity::class.java)
        onMainThread { main.findViewById<View>(R.id.nearBusStopsButton).performClick() }
        val screen = openScreen(MapActivity::class.java, shadowOf(main).nextStartedActivity, 1000)
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()
        // map!! throws unless the getMapAsync callback has already run inside this block.
        val map = onMainThread { var map: GoogleMap? = null; (fragment.childFragmentManager.findFragmentByTag("mapFragment") as SupportMapFragment).getMapAsync { map = it }; map!! }
        // Reflection reads GoogleMap's markers field; the cast is unchecked.
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as Collection<Marker>

        // my location, beside the two stops in front of Hwasun's terminal
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.0645; longitude = 126.98672; accuracy = 5f; time = System.currentTimeMillis() }
        onMainThread { shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(here) }
        val list = fragment.childFragmentManager.findFragmentByTag("itemListFragment")!!.requireView()
        // Expects one marker for each of the two stops near the simulated fix.
        assertTrue(waitFor { onMainThread { markers.size } == 2 })
        // Keeps only stop names and distance lines; 1.8m comes before 10.9m, so the nearer stop is
        // listed first.
        assertEquals(listOf("화순군청", "내 위치에서 1.8m", "화순터미널", "내 위치에서 10.9m"),
            onMainThread { textsIn(list) }.filter { it.startsWith("화순") || it.startsWith("내 위치") })

        onMainThread { screen.findViewById<View>(R.id.placeAutoCompleteButton).performClick() }
        // The button started an activity for a result; reusing its intent lets receiveResult match
        // that request.
        val search = shadowOf(screen).nextStartedActivityForResult.intent
        val place = Intent().putExtra("stub.places.PLACE_NAME", "만연사").putExtra("stub.places.PLACE_LATITUDE", 35.0701).putExtra("stub.places.PLACE_LONGITUDE", 126.9901)
        onMainThread { shadowOf(screen).receiveResult(search, Activity.RESULT_OK, place) }
        assertEquals("만연사", onMainThread { screen.findViewById<TextView>(R.id.placeAutoCompleteButton).text.toString() })
        // The marker text must carry the place's title and a latitude beginning 35.07, as 35.0701
        // does.
        assertTrue(waitFor { onMainThread { markers.toString() }.let { "title=만연사" in it && "35.07," in it } })
    }

    @Test
    fun nearStopsAskForLocationAgainAfterAClosedScreenOrACancelAndOpenWithApproximateLocation() {
        // Clicks the near-stops button and returns the dialog that the click opens.
        fun ask(main: Activity) = onMainThread {
            main.findViewById<View>(R.id.nearBusStopsButton).performClick()
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        /** Goes on to the request, answers it with [results] for its permissions and says whether the map opens. */
        fun answer(main: Activity, dialog: AlertDialog, results: (List<String>) -> List<Int>): Boolean {
            onMainThread { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
            val request = onMainThread { shadowOf(main).lastRequestedPermission }
            val grants = results(request.requestedPermissions.toList()).toIntArray()
            onMainThread { main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants) }
            // Takes started intents one at a time until one carries SHOW_LIST, which counts as the
            // map opening, or none are left.
            return onMainThread { generateSequence { shadowOf(main).nextStartedActivity }.any { it.hasExtra("SHOW_LIST") } }
        }
        // the screen is closed while it explains the request: the next screen explains it again
        val closed = onMainThread { Robolectric.buildActivity(MainActivity::class.java).setup() }
        val closedDialog = ask(closed.get())
        // The first screen is destroyed while its dialog is still open.
        onMainThread { closed.pause().stop().destroy() }
        val main = openScreen(MainActivity::class.java, millis = 500)
        val dialog = ask(main)
        // A new dialog object shows that the second screen explains the request again.
        assertNotSame(closedDialog, dialog)

        // the request is interrupted (no results): no map
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // Empty results are what an interrupted request delivers, and no map may open.
        assertFalse(answer(main, dialog) { emptyList() })

        // on another screen only the approximate location is allowed: the map opens
        val next = openScreen(MainActivity::class.java, millis = 500)
        // Grants only ACCESS_COARSE_LOCATION and denies every other permission requested.
        val granted = answer(next, ask(next)) { permissions ->
            permissions.map { if (it == Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        }
        assertTrue(granted)
    }
}
