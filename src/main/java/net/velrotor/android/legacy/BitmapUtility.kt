package net.velrotor.android.legacy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

object BitmapUtility {
    /**
     * An opaque rounded rectangle filling the bitmap, on a transparent background.
     */
    @JvmStatic
    fun createRoundRectMaskBitmap(width: Int, height: Int, radius: Float): Bitmap {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            val paint = Paint().apply {
                isAntiAlias = true
                color = Color.BLACK
                style = Paint.Style.FILL
            }
            Canvas(it).drawRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()), radius, radius, paint)
        }
    }

    /**
     * The outline of a rounded rectangle in color, drawn inside the bitmap's edges.
     */
    @JvmStatic
    fun createRoundRectBitmap(width: Int, height: Int, radius: Float, strokeWidth: Float, color: Int): Bitmap {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            val paint = Paint().apply {
                isAntiAlias = true
                this.color = color
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth
            }
            // The stroke is centred on the path, so the path is inset by half the stroke width.
            val inset = strokeWidth / 2
            Canvas(it).drawRoundRect(RectF(inset, inset, width - inset, height - inset), radius, radius, paint)
        }
    }
}
