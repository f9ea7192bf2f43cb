/*
 * Finds the app's name: by a given string resource when one is set, otherwise from the manifest
 * label through the package manager.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;

/**
 * Looks up the app's name for texts that mention it.
 */
final class ResourceHelper {
    private ResourceHelper() {
    }

    // The string resource of the app's label in the manifest.
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // The string with the given id, or the app's label when the id is not set.
    static String getAppName(Context context, int resId) {
        // A resource id of 0, as labelRes is when the label is a literal string, falls back to the
        // label.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
