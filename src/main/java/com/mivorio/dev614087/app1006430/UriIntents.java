/*
 * Gives the URI an intent is built on. buildUri returns it unchanged, and normalizeUri lower-cases
 * its scheme.
 */
package com.mivorio.dev614087.app1006430;

import android.net.Uri;

/**
 * Prepares the URI of a link before it is handed to another app.
 */
final class UriIntents {
    private UriIntents() {
    }

    // The URI an intent is built on; the code names the kind of link and is not used here.
    static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
