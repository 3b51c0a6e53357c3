/*
 * Decodes each area's icon resource once and keeps three caches keyed by Area: the decoded bitmap,
 * a rounded-mask icon, and a map-marker version that is masked, merged with a rounded stroke and
 * scaled to 25 dp square. The shared mask and stroke are sized from the Incheon icon when the
 * companion is first used, so every other area icon is masked with bitmaps of that size.
 */
package net.velrotor.android.koreabus.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.EnumMap
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.iconResId
import net.velrotor.android.koreabus.utility.asDpToPx
import net.velrotor.android.koreabus.utility.asResIdToColor
import net.velrotor.android.koreabus.utility.masked
import net.velrotor.android.koreabus.utility.merged
import net.velrotor.android.koreabus.utility.postRecycle
import net.velrotor.android.koreabus.utility.scaled
import net.velrotor.android.legacy.BitmapUtility
import net.velrotor.kotlin.koreabus.model.Area

class AreaImageManager {
    companion object {
        private val flattenBitmaps: MutableMap<Area, Bitmap> = EnumMap(Area::class.java)
        private val iconBitmaps: MutableMap<Area, Bitmap> = EnumMap(Area::class.java)
        private val iconForMarkerBitmaps: MutableMap<Area, Bitmap> = EnumMap(Area::class.java)

        private lateinit var maskBitmapForMarker: Bitmap
        private lateinit var strokeBitmapForMarker: Bitmap

        init {
            // The mask uses corner radius 100 and the stroke uses radius 50, with a stroke width
            // of a tenth of the icon width; for example, a 200 px wide icon gives a 20 px stroke.
            flattenBitmap(Area.INCHEON)?.let {
                maskBitmapForMarker = BitmapUtility.createRoundRectMaskBitmap(
                    it.width,
                    it.height,
                    100f
                )

                strokeBitmapForMarker = BitmapUtility.createRoundRectBitmap(
                    it.width,
                    it.height,
                    50f,
                    (it.width * 0.1).toFloat(),
                    R.color.positive.asResIdToColor()
                )
            }
        }

        private val context
            get() = KoreaBusApplication.context

        /**
         * A decode that returns null is not cached, so it is tried again on the next call.
         */
        private fun flattenBitmap(area: Area): Bitmap? =
            flattenBitmaps[area]
                ?: BitmapFactory.decodeResource(
                    context.resources,
                    area.iconResId
                )
                    ?.let {
                    flattenBitmaps.put(area, it)
                    it
                }

        private fun bitmapFor(area: Area): Bitmap? =
            iconBitmaps[area] ?: flattenBitmap(area)
                ?.masked(maskBitmapForMarker)
                ?.also {
                    iconBitmaps[area] = it
                }

        fun bitmapForIcon(area: Area) = bitmapFor(area)

        /**
         * Each finished marker is cached per area, so later calls skip the mask, merge and scale
         * steps.
         */
        fun bitmapForMapMarker(area: Area): Bitmap? =
            iconForMarkerBitmaps[area] ?: flattenBitmap(area)
                ?.masked(maskBitmapForMarker)
                ?.postRecycle()
                ?.merged(strokeBitmapForMarker)
                ?.postRecycle()
                ?.scaled(25.asDpToPx.toInt(), 25.asDpToPx.toInt())
                ?.also {
                    iconForMarkerBitmaps[area] = it
                }
    }
}
