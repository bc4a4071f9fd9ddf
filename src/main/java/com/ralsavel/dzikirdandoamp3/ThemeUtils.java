/*
 * Reads single values from a context's theme with obtainStyledAttributes and recycles each
 * TypedArray before returning. resolveTheme layers a style over a context, so the other lookups
 * can read that style's values.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/** Colours and resources looked up in the current theme. */
public class ThemeUtils {

    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A missing colour attribute yields 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource an attribute points to; 0 if unset. */
    public static int getAttrResource(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context resolveTheme(Context context, int styleRes) {
        // Pass the result to getThemeColor or getInactiveColor to read colours from styleRes
        // instead of the context's own theme.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The active tint: the theme's primary text colour. */
    public static int getThemeColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, else the active colour at half alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Halving the alpha only: active 0xFF000000 has alpha 255, 255/2 is 127, and the result is
        // 0x7F000000.
        int color = a.hasValue(0) ? a.getColor(0, 0) : ColorUtils.setAlphaComponent(activeColor, Color.alpha(activeColor) / 2);
        a.recycle();
        return color;
    }
}
