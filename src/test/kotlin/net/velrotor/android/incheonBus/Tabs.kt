package net.velrotor.android.incheonBus

import android.app.Activity
import android.widget.FrameLayout
import net.velrotor.android.koreabus.onMainThread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Selects the tab [index] of [tabs] and starts its activity. Robolectric's TabHost records a tab's
 * intent and starts nothing (its ActivityThread cannot launch LocalActivityManager's activities), so
 * this does what LocalActivityManager does on a device: starts the intent's activity and shows its
 * window in the tab content.
 */
fun showTab(tabs: CustomTabActivity, index: Int): Activity = onMainThread {
    tabs.selectTab(index)
    val intent = shadowOf(shadowOf(tabs.tabHost).currentTabSpec).contentAsIntent
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    val child = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().get()
    val content = tabs.findViewById<FrameLayout>(android.R.id.tabcontent)
    content.removeAllViews()
    content.addView(child.window.decorView)
    child
}
