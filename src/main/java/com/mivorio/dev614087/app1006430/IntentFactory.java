/*
 * Three static helpers: one opens a URL in a browser, one picks SENDTO or VIEW for a URI by its
 * scheme, and one maps a URI's host to an activity class in this package.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that open links outside the web screen.
 */
final class IntentFactory {
    private IntentFactory() {
    }

    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static Intent buildIntent(Uri uri, String scheme) {
        // sms and smsto go to SENDTO so that a messaging app composes a message; every other
        // scheme, including null, gets VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    // Opens the screen of this app that the URI's host names, e.g. mivorio://Audio566328/page.html,
    // handing the path on as the page to show. False when there is no such screen.
    static boolean tryOpenUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String path = uri.getPath();
        if (path != null && path.length() > 0) {
            intent.putExtra("com.mivorio.dev614087.app1006430.NAVIGATION_PAGE", path);
        }
        try {
            // Throws NameNotFoundException for a host that is not a declared activity, so an
            // unknown host gives false before startActivity is tried.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            activity.startActivity(intent);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            return false;
        }
    }
}
