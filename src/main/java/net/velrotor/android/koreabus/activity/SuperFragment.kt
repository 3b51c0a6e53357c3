/*
 * Base for fragments that take a context id and a loading set from the application when
 * constructed, call updateState on resume only while a view exists, and interrupt that set's
 * loadings when stopped, when the view is destroyed and when destroyed; back presses are passed
 * down to child fragments.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.fragment.app.Fragment
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.OnBackPressedListener

abstract class SuperFragment : Fragment(), LoadingStore, OnBackPressedListener {
    /**
     * Called from onViewCreated, but posted to the current thread's message queue so it runs after
     * onViewCreated has returned.
     */
    var onViewCreatedListener: ((fragment: SuperFragment) -> Unit)? = null

    override val contextId: Int = KoreaBusApplication.instance.newContextId()
    override val loadingStore: MutableSet<Loading> = KoreaBusApplication.instance.createLoadingStore(contextId)

    /**
     * Set in onViewCreated and cleared in onDestroyView; onResume checks it so updateState is
     * skipped while no view exists.
     */
    var isViewCreated = false

    abstract fun updateState()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isViewCreated = true

        onViewCreatedListener?.let {
            val fragment = this
            Handler().post {
                it(fragment)
            }
        }
    }

    // Every child listener is notified; true only if all of them handled it
    override fun onBackPressed() =
        childFragmentManager.fragments
            .mapNotNull {
                // Children that don't implement the listener are dropped; if none remain, all()
                // over the empty list returns true.
                it as? OnBackPressedListener
            }
            .map {
                it.onBackPressed()
            }
            .all { it }

    override fun onResume() {
        super.onResume()
        if (isViewCreated) {
            updateState()
        }
    }

    override fun onStop() {
        super.onStop()
        interruptAllLoadings()
    }

    override fun onDestroy() {
        super.onDestroy()
        interruptAllLoadings()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        isViewCreated = false
        interruptAllLoadings()
    }
}
