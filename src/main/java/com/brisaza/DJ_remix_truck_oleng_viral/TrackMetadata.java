/*
 * Holds a track's artist, album, genre and year as final strings that are never null, so readers
 * can use them without null checks.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * The tags read from a track.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    /**
     * A tag the track lacks (null) is kept as an empty string.
     */
    public TrackMetadata(String artist, String album, String genre, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
        this.year = year != null ? year : "";
    }
}
