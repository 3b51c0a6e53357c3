/*
 * Looks up an activity fragment by tag, throwing IllegalStateException when no fragment carries
 * that tag.
 */
package net.velrotor.android.koreabus.utility

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun <T: Fragment> FragmentActivity.childFragmentByTag(tag: String) =
    supportFragmentManager.findFragmentByTag(tag) as? T
        ?: throw IllegalStateException("fragment with [$tag] is not found.")
