/*
 * Immutable holder for a track's artist, album and genre, all set once in the constructor.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

/** A track's tags. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
