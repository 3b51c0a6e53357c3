/*
 * Smoothly scrolls a HorizontalScrollView to the measured width of its first child.
 */
package net.velrotor.android.koreabus.utility

import android.widget.HorizontalScrollView

fun HorizontalScrollView.smoothScrollToEnd() {
    post {
        if (childCount == 0) return@post
        smoothScrollTo(getChildAt(0).measuredWidth, 0)
    }
}
