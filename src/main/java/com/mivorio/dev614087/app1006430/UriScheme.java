/*
 * Classifies URIs by scheme and derives display text and a bare tel: form of a link.
 */
package com.mivorio.dev614087.app1006430;

import android.net.Uri;

/**
 * Tells link schemes apart and gives readable forms of a link.
 */
final class UriScheme {
    private UriScheme() {
    }

    static boolean isMivorioUri(Uri uri) {
        // This match is case-sensitive, unlike isWebUri, so a "MIVORIO:" scheme does not count.
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    static String getDisplayName(Uri uri) {
        // Percent escapes are decoded for display, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    // A tel: URI holding only the number, without a leading "//" or a query.
    static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        int query = number.indexOf('?');
        if (query >= 0) {
            number = number.substring(0, query);
        }
        return Uri.fromParts("tel", number, null);
    }

    static String quote(String text) {
        return "\"" + text + "\"";
    }
}
