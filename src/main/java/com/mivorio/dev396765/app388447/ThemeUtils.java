/*
 * Resolves theme attributes and text colours from a context, usually one first wrapped in the
 * toolbar theme by getThemedContext so that the colours come from that theme.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the controls, taken from the theme the toolbar uses (the toolbar_theme attribute),
 * so the controls read well on the toolbar's colour.
 */
public class ThemeUtils {
    /**
     * The resource a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so the id is that of the final resource; an attribute
        // that ends in an inline value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The primary text colour of a (themed) context.
     */
    public static int getPrimaryColor(Context context) {
        // Falls back to the fixed value given here when the theme sets no primary text colour.
        return readColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The secondary text colour of a (themed) context, or the base colour when it sets none.
     */
    public static int getSecondaryColor(Context context, int baseColor) {
        return readColor(context, android.R.attr.textColorSecondary, baseColor);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        // The styled attributes are read through the context's theme, so a wrapped context gives
        // the toolbar's colours.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // The colour is read before the finally block recycles the array, since a recycled
            // TypedArray must not be used again.
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
