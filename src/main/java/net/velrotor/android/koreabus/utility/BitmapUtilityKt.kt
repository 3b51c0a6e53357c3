/*
 * Bitmap helpers that return new bitmaps for scaling, fading and masking, and one that schedules
 * recycling on the main thread.
 */
package net.velrotor.android.koreabus.utility

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper

fun Bitmap.scaled(pxWidth: Int, pxHeight: Int): Bitmap = Bitmap.createScaledBitmap(this, pxWidth, pxHeight, true)

fun Bitmap.alphaChanged(alpha: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
    Canvas(it).drawBitmap(this, 0F, 0F, Paint().apply {
        isAntiAlias = true
        this.alpha = alpha
    })
}

fun Bitmap.masked(mask: Bitmap): Bitmap {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        Canvas(it).run {
            val paint = Paint().apply {
                isAntiAlias = true
                // DST_IN keeps the already-drawn source only where the mask is opaque, multiplying
                // its alpha by the mask alpha.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            drawBitmap(this@masked, 0F, 0F, null)
            drawBitmap(mask, 0F, 0F, paint)
        }
    }
}

fun Bitmap.merged(bitmap: Bitmap): Bitmap {
    return Bitmap.createBitmap(this).apply {
        Canvas(this).drawBitmap(bitmap, 0F, 0F, null)
    }
}

fun Bitmap.postRecycle(): Bitmap = Handler(Looper.getMainLooper()).run {
    // The bitmap is returned at once and recycled in a later main-thread task, so it must not be
    // used after that.
    post { recycle() }
    this@postRecycle
}
