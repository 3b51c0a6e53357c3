/*
 * Checks the banner order set by the served ad sequence. Once Configuration holds "ag",
 * MainActivity gives a listener only to the AdFit banner. Moving the system clock 1100 ms lets
 * AdFit fail, after which the AdMob banner gets a listener too. Neither banner is shown at the
 * end.
 */
package net.velrotor.android.koreabus.activity

import com.google.android.gms.ads.AdView
import java.time.Duration
import com.kakao.adfit.ads.ba.BannerAdView
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class AdsTest {
    @Test
    fun theBannerTriesAdFitThenAdMobAsTheServedSequenceSays() {
        assertTrue(waitFor { Configuration.valueFor<String>(Configuration.Key.AD_SEQUENCE) == "ag" })
        val screen = openScreen(MainActivity::class.java, millis = 300)
        val adfit = screen.findViewById<BannerAdView>(R.id.adfitAdView)
        val admob = screen.findViewById<AdView>(R.id.admobAdView)
        // A set listener is taken to mean the banner was asked to load, so only AdFit may have one
        // at first.
        assertTrue(onMainThread { adfit.adListener != null && admob.adListener == null })
        // the AdFit stand-in fails a second later: the manager hides it and asks AdMob
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        assertTrue(waitFor(3000) { onMainThread { admob.adListener != null } })
        assertEquals(false, onMainThread { adfit.isShown || admob.isShown })
    }
}
