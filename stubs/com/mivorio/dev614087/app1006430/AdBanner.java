package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: the screens call it where an ad would show, and it shows
 * nothing, hiding the ad container.
 */
final class AdBanner {
    private AdBanner() {
    }

    static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    // Where the banner would be reloaded, as when an expandable list restarts; there is nothing to reload.
    static void refresh() {
    }
}
