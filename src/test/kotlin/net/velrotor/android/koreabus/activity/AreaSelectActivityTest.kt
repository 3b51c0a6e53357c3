/*
 * Drives AreaSelectActivity under two Geocoder shadows, one replying with Cheonan addresses and
 * one throwing IOException. The shared helper grants location, presses the location button and
 * feeds a GPS fix. The geocoder's reply then decides whether Cheonan enters
 * Configuration.selectedAreaCodes and which toast appears. Both tests empty the selected areas
 * first, so the results depend only on what the test does.
 */
package net.velrotor.android.koreabus.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import java.io.IOException
import java.util.Locale
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** The geocoder's reply at the test's location (the app makes its Geocoder itself). */
@Implements(Geocoder::class)
class CheonanGeocoder {
    /**
     * Robolectric runs this in place of Geocoder.getFromLocation. take(maxResults) keeps the reply
     * within the count asked for, so with 1 only the province-and-city address returns.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOf(
        Address(Locale.KOREA).apply { adminArea = "충청남도"; locality = "천안시" },
        Address(Locale.KOREA).apply { countryName = "대한민국" }).take(maxResults)
}

/** A geocoder with no network or service. */
@Implements(Geocoder::class)
class UnavailableGeocoder {
    /**
     * Every lookup fails, whatever the location.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("grpc failed")
}

/** Presses the location button, allowed, and gives the screen a fix in Cheonan. */
private fun findTheAreaOfTheCurrentLocation(activity: AreaSelectActivity) {
    // The permission is granted before the press, so the button finds it already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    onMainThread { activity.findViewById<TextView>(R.id.myLocationButton).performClick() }
    // This is a GPS fix with 10 m accuracy, delivered only after the button has been pressed.
    val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.8151; longitude = 127.1139; accuracy = 10f }
    onMainThread { shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here) }
    // The sleep gives the main thread time to handle the fix and the geocoder's reply before the
    // caller asserts.
    Thread.sleep(300)
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = [CheonanGeocoder::class])
class AreaSelectActivityTest {
    @Test
    fun listFiltersChecksAndUnchecksAndAddsTheAreaOfTheCurrentLocation() {
        onMainThread { Configuration.selectedAreaCodes = emptyList() }
        val activity = openScreen(AreaSelectActivity::class.java, Intent(Action.AREA_SELECT.string), 500)
        val list = activity.findViewById<ListView>(R.id.listView)
        fun checkBox() = list.getChildAt(0).findViewById<CheckBox>(R.id.checkBox)
        // Unfiltered, the list opens with the all-areas row and then 서울특별시.
        assertEquals(listOf("전체 지역", "서울특별시"), onMainThread { textsIn(list).take(2) })

        onMainThread { activity.findViewById<TextView>(R.id.editText).text = "천안" }
        Thread.sleep(300)
        // After typing 천안 and a 300 ms wait, the filter leaves one row, so checkBox() refers to
        // Cheonan.
        assertEquals(listOf("충청남도 천안시"), onMainThread { textsIn(list) })
        // The first click selects only Cheonan's code. The second click clears the selection and
        // leaves the box unchecked.
        onMainThread { checkBox().performClick() }
        assertEquals(listOf(Area.CHEONAN.code), Configuration.selectedAreaCodes)
        onMainThread { checkBox().performClick() }
        Thread.sleep(300)
        assertEquals(emptyList<Int>() to false, Configuration.selectedAreaCodes to onMainThread { checkBox().isChecked })

        // Locating must select Cheonan again, announce 충남 천안 through found_areas_format, and
        // recheck the box.
        findTheAreaOfTheCurrentLocation(activity)
        assertEquals(listOf(Area.CHEONAN.code), Configuration.selectedAreaCodes)
        assertEquals(activity.getString(R.string.found_areas_format, "충남 천안"), ShadowToast.getTextOfLatestToast())
        assertEquals(true, onMainThread { checkBox().isChecked })
    }
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = [UnavailableGeocoder::class])
class AreaSelectWithoutGeocoderTest {
    @Test
    fun theCurrentLocationWithNoGeocoderFindsNoArea() {
        onMainThread { Configuration.selectedAreaCodes = emptyList() }
        val activity = openScreen(AreaSelectActivity::class.java, Intent(Action.AREA_SELECT.string), 500)
        findTheAreaOfTheCurrentLocation(activity)
        // With the geocoder failing, the not-found toast appears and the selection stays empty.
        assertEquals(activity.getString(R.string.not_found_current_area), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Int>(), Configuration.selectedAreaCodes)
    }
}
