/*
 * Holds lyrics text as LyricsLoader reads it, decoded as UTF-8; the field is final.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

/** A track's lyrics. */
public class Lyrics {
    public final String text;

    public Lyrics(String text) {
        this.text = text;
    }
}
