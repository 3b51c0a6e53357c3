/*
 * Fragment helpers that do nothing when the view or host activity is absent, plus a tag lookup
 * that throws when nothing matches.
 */
package net.velrotor.android.koreabus.utility

import androidx.fragment.app.Fragment

fun Fragment.setVisible(isVisible: Boolean) {
    view?.isVisible = isVisible
}

fun Fragment.runOnUiThread(action: () -> Unit) {
    activity?.runOnUiThread { action() }
}

fun <T: Fragment> Fragment.childFragmentByTag(tag: String) =
    childFragmentManager.findFragmentByTag(tag) as? T
        ?: throw IllegalStateException("fragment with [$tag] is not found.")
