/*
 * A base activity that hides the action bar unless a subclass opts in, pads the window for system
 * bars and sets light status bar icons on API 30 and later. It also ties loading and ads to the
 * lifecycle. Subclasses supply updateState, which runs on every resume, and may call
 * setContentViewForAds to wrap their layout with the ad container; the ads manager then follows
 * pause, resume and destroy. Fragments are offered back presses first, and permission results are
 * routed to the location or external storage managers by request code.
 */
package net.velrotor.android.koreabus.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import net.velrotor.android.incheonBus.databinding.ActivityWrapperForAdsBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.AdsManager
import net.velrotor.android.koreabus.manager.ExternalStorageManager
import net.velrotor.android.koreabus.manager.LocationManager
import net.velrotor.android.koreabus.manager.RequestCode
import net.velrotor.android.koreabus.utility.OnBackPressedListener

abstract class SuperActivity : AppCompatActivity(), LoadingStore {
    /**
     * Properties initialize in declaration order, so contextId exists before loadingStore is
     * created with it.
     */
    final override val contextId = KoreaBusApplication.instance.newContextId()
    final override val loadingStore = KoreaBusApplication.instance.createLoadingStore(contextId)

    private var isActionBarVisible = false
    private var isAdsEnabled = false
    private var adsManager: AdsManager? = null
    private lateinit var activityWrapperForAdsBinding: ActivityWrapperForAdsBinding

    /**
     * Defaults to false; subclasses override it to keep the action bar shown.
     */
    protected open fun isActionBarVisible() = isActionBarVisible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isActionBarVisible()) {
            supportActionBar?.hide()
            supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setSafeInsetsListener()
            setStatusBarAppearanceLight()
        }
    }

    override fun onBackPressed() {
        // Every fragment implementing OnBackPressedListener is called, because its result is
        // evaluated before the &&. The fold stays true only if all of them return true, so a
        // single false result skips the default back handling.
        val consumed = true.let { result ->
            supportFragmentManager.fragments.fold(initial = result) { current, fragment ->
                ((fragment as? OnBackPressedListener)?.onBackPressed() ?: current) && current
            }
        }
        if (!consumed) {
            return
        }

        super.onBackPressed()
    }

    override fun onResume() {
        super<AppCompatActivity>.onResume()

        // adsManager stays null unless setContentViewForAds ran, so activities without ads skip
        // these calls.
        adsManager?.onResume()

        updateState()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStatusBarAppearanceLight()
        }
    }

    override fun onPause() {
        super<AppCompatActivity>.onPause()

        adsManager?.onPause()
    }

    override fun onStop() {
        super<AppCompatActivity>.onStop()

        interruptAllLoadings()
    }

    override fun onDestroy() {
        // Loadings are interrupted here as well as in onStop, before the ads manager and the
        // superclass are torn down.
        interruptAllLoadings()
        adsManager?.onDestroy()

        super<AppCompatActivity>.onDestroy()
    }

    abstract fun updateState()

    private fun setStatusBarAppearanceLight() {
        window.insetsController?.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
    }

    private fun setSafeInsetsListener() {
        // Moves the top and bottom system bar insets into padding on the decor view, and returns
        // CONSUMED so the insets are not passed on to its children.
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            insets.getInsets(WindowInsets.Type.systemBars()).let {
                view.setPadding(0, it.top, 0, it.bottom)
            }

            WindowInsets.CONSUMED
        }
    }

    protected fun setContentViewForAds(binding: ViewBinding) {
        isAdsEnabled = true
        activityWrapperForAdsBinding = ActivityWrapperForAdsBinding.inflate(layoutInflater)
        // Start loading ads once the current message has been handled.
        adsManager = AdsManager(this, activityWrapperForAdsBinding).also { adsManager ->
            Handler().post { adsManager.loadNext() }
        }
        // Puts the subclass layout first in the wrapper with weight 1, so in a LinearLayout parent
        // it takes all the space the other wrapper children leave.
        activityWrapperForAdsBinding.root.addView(
                /* child = */ binding.root,
                /* index = */ 0,
                /* params = */ LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                ).apply { weight = 1F },
        )

        super.setContentView(activityWrapperForAdsBinding.root)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the location and external storage request codes are routed; any other code just
        // reaches the superclass call below.
        if (requestCode == RequestCode.LOCATION_PERMISSION.int) {
            LocationManager.onRequestPermissionsResult(
                activity = this,
                requestCode = requestCode,
                permissions = permissions.map { it }.toTypedArray(),
                grantResults = grantResults,
            )
        }
        else if (requestCode == RequestCode.WRITE_EXTERNAL_STORAGE_PERMISSION.int) {
            ExternalStorageManager.onRequestPermissionsResult(
                activity = this,
                requestCode = requestCode,
                permissions = permissions.map { it }.toTypedArray(),
                grantResults = grantResults,
            )
        }

        super<AppCompatActivity>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
