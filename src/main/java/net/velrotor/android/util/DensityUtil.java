package net.velrotor.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels of the screen.
 */
public class DensityUtil {

	/**
	 * Rounded to the nearest pixel: 60dp is 120 px at density 2.0.
	 */
	public static int toPixels(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int toPx(Context context, int dp) {
		return toPixels(context, dp);
	}

	public static int dpToPx(Context context, int dp) {
		return toPixels(context, dp);
	}
}
