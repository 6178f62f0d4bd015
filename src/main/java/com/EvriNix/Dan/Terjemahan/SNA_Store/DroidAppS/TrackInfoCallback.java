/*
 * Receives the TrackInfo once a track's tags have been loaded.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
