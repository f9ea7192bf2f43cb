/*
 * Holds five text tags of a track, read once from a MediaMetadataRetriever. The fields are final,
 * and read is the only way to set them.
 */
package com.mivorio.dev614087.app1006430;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or stream as MediaMetadataRetriever reads them. Each field is null
 * when the source has no such tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags from a retriever whose data source is already set. The album artist stands in
     * for a missing artist, and the year of the date for a missing year.
     */
    static TrackInfo read(MediaMetadataRetriever r) {
        String artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The album artist is read only when the artist tag is absent, so an empty artist string
        // is kept as it is.
        if (artist == null) {
            artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // The date reads like "20240131T000000.000Z".
            String date = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a value that starts with four digits yields a year, and it takes those four
            // characters. A value starting with a letter leaves year null.
            if (date != null && date.matches("\\d{4}.*")) {
                year = date.substring(0, 4);
            }
        }
        // Title, album and genre pass through untouched, each null when its tag is missing.
        return new TrackInfo(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }
}
