/*
 * Resolves colours and resource ids from a context's theme. wrapTheme lays an extra style over a
 * context so that these lookups see the style's values.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme's attributes.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    // The colour a theme attribute holds, or 0 when the theme does not set it.
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // The resource id a theme attribute points to, or 0 when the theme does not set it.
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is left unresolved, so value.data is the id it points
        // to. Any other type, such as an inline colour, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }

    // The given theme style laid over the context's theme.
    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The theme's primary text colour: the colour for active controls.
    static int getTextColor(Context themed) {
        // Passing a context from wrapTheme makes this read the wrapped style's value.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    // The theme's secondary text colour, for inactive controls, or the fallback when it is unset.
    static int getInactiveColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array has one entry, so the attribute sits at index 0 of the TypedArray.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The TypedArray goes back to the pool even when getColor throws.
            array.recycle();
        }
    }
}
