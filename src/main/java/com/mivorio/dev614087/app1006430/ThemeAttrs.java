package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the current theme's attributes.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    // The resource id a theme attribute points to, or 0 when the theme does not set it.
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }
}
