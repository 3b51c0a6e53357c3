/*
 * Resolves resource IDs and theme attribute IDs to pixel sizes and colors. Resource lookups use
 * the application context, while attribute lookups need a themed Context.
 */
package net.velrotor.android.koreabus.utility

import android.content.Context
import android.util.TypedValue
import net.velrotor.android.koreabus.KoreaBusApplication

fun Int.asResIdToDimensionPixelSize(): Int {
    return KoreaBusApplication.context.resources.getDimensionPixelSize(this)
}

fun Int.asResIdToColor(): Int {
    return KoreaBusApplication.context.resources.getColor(this)
}

fun Int.asAttrIdToColor(context: Context): Int {
    val typedValue = TypedValue()
    // Passing true follows references, so data holds the final resolved value.
    context.theme.resolveAttribute(this, typedValue, true)
    return typedValue.data
}
