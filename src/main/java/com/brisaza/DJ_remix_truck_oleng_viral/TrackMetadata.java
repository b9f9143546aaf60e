package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * The tags read from a track.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackMetadata(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
