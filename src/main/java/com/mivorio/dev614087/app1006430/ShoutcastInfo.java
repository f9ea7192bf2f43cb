/*
 * Parses the text of a SHOUTcast status page into six integers and a song title. parse reads the
 * body, or the whole page with its tags stripped, as comma-separated values, and returns null for
 * anything that does not fit. empty() gives one shared all-zero instance for use when no reading
 * is available.
 */
package com.mivorio.dev614087.app1006430;

import android.os.Build;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One reading of a SHOUTcast v1 server's status page (7.html): listener counts, stream status,
 * bitrate and the current song title. Immutable.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");
    /**
     * Non-greedy and DOTALL: it takes the text up to the first closing body tag, across line
     * breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    final int currentListeners;
    // Non-zero while a source is connected to the server.
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // In kbit/s.
    final int bitrate;
    private final String songTitle;

    /**
     * fields must hold at least six values, in the page's order.
     */
    private ShoutcastInfo(int[] fields, String songTitle) {
        this.currentListeners = fields[0];
        this.online = fields[1];
        this.peakListeners = fields[2];
        this.maxListeners = fields[3];
        this.uniqueListeners = fields[4];
        this.bitrate = fields[5];
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream info" instance: all zeros and an empty title. Callers compare with it
     * by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    // The current song, entities decoded; never null.
    String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Reads a 7.html body "CL,SS,PL,ML,UL,BR,SONGTITLE" (the title may contain commas). Returns
     * null when the text is not such a page.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : TAG.matcher(page).replaceAll("");
        // A limit of 7 leaves commas in the title: "12,1,40,100,9,128,Song, Live" gives the six
        // numbers 12, 1, 40, 100, 9, 128 and the title "Song, Live".
        String[] parts = text.split(",", 7);
        // Fewer than six commas means this is not a status page.
        if (parts.length != 7) {
            return null;
        }
        int[] fields = new int[6];
        try {
            for (int i = 0; i < fields.length; i++) {
                // Surrounding spaces are allowed; any non-integer field rejects the whole page.
                fields[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(fields, decode(parts[6].trim()));
    }

    @SuppressWarnings("deprecation")
    private static String decode(String html) {
        // Html.fromHtml decodes entities such as &amp; into &; API 24 and later need the mode
        // flag, older versions take the one-argument form.
        CharSequence text = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return text.toString();
    }
}
