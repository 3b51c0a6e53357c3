/*
 * Builds rounded-rectangle drawables from GradientDrawable, either filled with a color or outlined
 * with a stroke.
 */
package net.velrotor.android.koreabus.utility

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

class DrawableUtility {
    companion object {
        fun createRoundedRect(color: Int, cornerRadiusPx: Float): Drawable = GradientDrawable().apply {
            cornerRadius = cornerRadiusPx
            setColor(color)
        }

        fun createRoundedRectStroke(color: Int, strokeWidthPx: Float, cornerRadiusPx: Float): Drawable = GradientDrawable().apply {
            cornerRadius = cornerRadiusPx
            // The width is cut to whole pixels, so 2.7F gives 2; no fill color is set.
            setStroke(strokeWidthPx.toInt(), color)
        }
    }
}
