/*
 * Converts dp values to pixels using the application context's display metrics; for example, 8 dp
 * at density 2.0 gives 16.0 px.
 */
package net.velrotor.android.koreabus.utility

import android.util.TypedValue
import net.velrotor.android.koreabus.KoreaBusApplication

val Float.asDpToPx: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, KoreaBusApplication.context.resources.displayMetrics)

val Int.asDpToPx: Float
    get() = toFloat().asDpToPx
