package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the toolbar theme a screen's theme names. */
public final class ThemeUtils {

	private static final int[] PRIMARY_COLOR = { android.R.attr.colorPrimary };

	private ThemeUtils() {
	}

	/** @return the style resource the theme attribute points to, or 0 */
	public static int getThemeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs is false, so the reference itself (the style's id) is returned, not what it
		// points to.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/** @return the primary (background) colour of the theme, or 0 when it sets none */
	public static int getThemeColor(Context context, int themeResId) {
		// Recycled in finally, so the array goes back even if reading the colour throws.
		final TypedArray values = context.obtainStyledAttributes(themeResId, PRIMARY_COLOR);
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** @return black or white, whichever reads better on the colour */
	public static int getTextColor(int color) {
		// Luma weights 299/587/114: red (255,0,0) gives 76, hence white text; yellow (255,255,0)
		// gives 225, hence black.
		final int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return luma > 127 ? Color.BLACK : Color.WHITE;
	}

	/** @return the text colour softened towards the background: 70 % text, 30 % background */
	public static int getAccentColor(int color, int textColor) {
		// Alpha is dropped; the result is always opaque.
		return Color.rgb(mix(Color.red(textColor), Color.red(color)),
				mix(Color.green(textColor), Color.green(color)),
				mix(Color.blue(textColor), Color.blue(color)));
	}

	private static int mix(int text, int background) {
		// White text 255 on a black background 0 gives 178.
		return (7 * text + 3 * background) / 10;
	}
}
