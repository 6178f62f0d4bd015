/*
 * Holds one playlist track as four immutable strings; path is both the key the audio cache uses
 * and the source played when no cached file exists.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

/** One track of a playlist: its title and path (its uri), with its description and type. */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
