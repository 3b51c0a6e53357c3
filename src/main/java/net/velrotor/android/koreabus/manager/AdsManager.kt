/*
 * Shows one banner at a time, in either a Kakao AdFit view or a Google AdMob view of the wrapper
 * layout. It picks the network by walking a character sequence read from shared preferences. A
 * failed load hides that view and calls loadNext at once, so the next entry in the sequence is
 * tried. The activity is held weakly, and each public method returns early once it is gone;
 * onPause, onResume and onDestroy forward to both views.
 */
package net.velrotor.android.koreabus.manager

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ActivityWrapperForAdsBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.utility.isVisible
import java.lang.ref.WeakReference

class AdsManager(activity: Activity, private val binding: ActivityWrapperForAdsBinding) {
    /**
     * A weak reference does not keep the activity from being collected, so each method checks
     * get() before touching the views.
     */
    private var weakActivity: WeakReference<Activity> = WeakReference(activity)

    // Each character selects an ad network: 'a' = AdFit, 'g' = AdMob
    private val adSequence =
        (KoreaBusApplication.context
            .getSharedPreferences(KoreaBusApplication.applicationID, 0)
            .getString(Configuration.Key.AD_SEQUENCE.string, null) ?: "ag").toCharArray()

    /**
     * Starts before the first entry so that the first nextAdIndex call yields 0.
     */
    private var currentAdIndex = -1

    init {
        MobileAds.initialize(activity) {}
    }

    private val currentAdType
        get() = adSequence[currentAdIndex]

    /**
     * Advances and wraps to the start, so with the default "ag" successive calls return 0, 1, 0,
     * 1.
     */
    private fun nextAdIndex(): Int {
        if (++currentAdIndex >= adSequence.size) {
            currentAdIndex = 0
        }
        return currentAdIndex
    }

    fun loadNext() {
        val activity = weakActivity.get() ?: return

        nextAdIndex()

        // Matching is case-insensitive; a character other than a or g matches no branch, and
        // nothing is loaded on that turn.
        when (currentAdType.lowercaseChar()) {
            'a' -> {
                binding.adfitAdView.apply {
                    adListener = object : com.kakao.adfit.ads.AdListener {
                        override fun onAdLoaded() {
                            isVisible = true
                        }

                        override fun onAdFailed(errorCode: Int) {
                            isVisible = false
                            loadNext()
                        }

                        override fun onAdClicked() {}
                    }

                    val adUnitId = activity.getString(R.string.adfit_ad_unit_id)
                    setClientId(adUnitId)
                    loadAd()
                }

            }
            'g' -> {
                binding.admobAdView.apply {
                    adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()

                            isVisible = true
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            super.onAdFailedToLoad(error)

                            isVisible = false
                            // The view stays paused after a failure; the g branch calls resume
                            // before loadAd, so a later turn restarts it.
                            pause()
                            loadNext()
                        }
                    }

                    val adRequest: AdRequest = AdRequest.Builder().build()
                    resume()
                    loadAd(adRequest)
                }
            }
        }
    }

    fun onPause() {
        weakActivity.get() ?: return

        binding.adfitAdView.pause()
        binding.admobAdView.pause()
    }

    fun onResume() {
        weakActivity.get() ?: return

        binding.adfitAdView.resume()
        binding.admobAdView.resume()
    }

    fun onDestroy() {
        weakActivity.get() ?: return

        binding.adfitAdView.destroy()
        binding.admobAdView.destroy()
    }
}
