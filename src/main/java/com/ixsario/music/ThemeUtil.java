/*
 * Resolves theme attributes to resource ids or colours, and reads a style's primary and secondary
 * text colours through a TypedArray that the get methods recycle.
 */
package com.ixsario.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtil {
    /**
     * The order matters: in the array from obtainStyle, index 0 holds the primary text colour and
     * index 1 the secondary.
     */
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtil() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to its final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute holds, or 0 when the theme does not set it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The primary and secondary text colours of a style. */
    static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    static int getTextColor(TypedArray style) {
        // This method recycles the array, so each obtainStyle result can go to only one of
        // getTextColor or getInactiveColor.
        int color = style.getColor(0, 0xDFFFFFFF);
        style.recycle();
        return color;
    }

    static int getInactiveColor(TypedArray style, int activeColor) {
        // When the style sets no secondary text colour, the given active colour is returned
        // instead.
        int color = style.getColor(1, activeColor);
        style.recycle();
        return color;
    }
}
