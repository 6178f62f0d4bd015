/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file.
 * EXPAND rebuilds the current playlist with tracks from string-array resources and can then save
 * it. SAVE writes the current playlist to a file. Every status change goes through setStatus,
 * which keeps it in a field and commits it to SharedPreferences, so the static getStatus and is…
 * checks can read it from other components; results go out as local broadcasts, and loaded or
 * expanded playlists are kept in the static currentPlaylist. CANCEL is acted on in onStartCommand
 * on the main thread, even while a queued job is running.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597858168_b8d1bf2841_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile LoadStatus status        = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; checked after a load and before an expanded playlist is built.
     */
    private volatile boolean cancelled;

    private           LocalBroadcastManager broadcaster;

    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can mark the file job in
     * progress as cancelled.
     */
    private volatile Playlist.PlaylistFile    playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives the service instance, which may stop between intents; LOAD and EXPAND
     * replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1597858168_b8d1bf2841_PlaylistManager() {
        super(Audioplayer_1597858168_b8d1bf2841_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its age; a LOAD intent without this extra gets the default from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.LOAD", null, context, Audioplayer_1597858168_b8d1bf2841_PlaylistManager.class);
        intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing or unreadable, or the
     * load was cancelled; the status set here tells which. A successful read is also handed to
     * AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the age is measured from the start of this load.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one returns null with ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.lastModified;
                    // A maxAge of 0 or less skips the check. With the LOAD default of 86400000 and
                    // a file modified 90000000 ms before now, age exceeds maxAge, so the status
                    // becomes STALE and nothing is read; a negative age, from a modification time
                    // later than now, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        ret = playlistFile.read(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status last committed by persistStatus, or UNKNOWN when nothing has been stored
     * yet; the stored string was written with name(), and valueOf maps it back to the constant.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus ret = LoadStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            ret = LoadStatus.valueOf(pref.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * The shared start of the action and broadcast names used here, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.";
    }

    /**
     * Replaces the playlist that SAVE writes and EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports the outcome by status and broadcast. A null playlist, as with SAVE when nothing is
     * current, or a null or empty filename ends as ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write so that onDestroy leaves this file alone instead of
            // marking it cancelled.
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay the same.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the job moves on, and
     * getStatus called from elsewhere sees it.
     */
    private void persistStatus(String key, LoadStatus value) {
        SharedPreferences pref = getSharedPreferences("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so it must be called after setStatus; filename
     * and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * without a reference to a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a file being loaded is marked cancelled, but nothing is marked while the
        // status is SAVING, so a save started by savePlaylist can finish.
        if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isCompleting())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;

            // Status goes to LOADING first, so isLoadingOrExpanding is true for the whole job.
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that was read in full is
                    // reported as CANCELLED_LOADING and is not stored.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the playlist named in it.
                        currentPlaylist = playlist;
                        loadIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    } else {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        loadIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                playlist = null;
                // EXPAND builds on the playlist from an earlier LOAD or EXPAND, or from
                // setCurrentPlaylist; with none it fails at once.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = (oldPlaylist != null) ? oldPlaylist.id : null;
                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Four string-array resource IDs supplying the files, titles, descriptions and
                    // types of the tracks to add.
                    int filesResId = intent.getIntExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one with the flag set still
                    // reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The new playlist keeps the id, title and source fields of the
                                // old one, so receivers keyed on the id still match.
                                playlistBuilder.filesSource = oldPlaylist.filesSource;
                                playlistBuilder.titlesSource = oldPlaylist.titlesSource;
                                playlistBuilder.descriptionsSource = oldPlaylist.descriptionsSource;
                                playlistBuilder.trackTypesSource = oldPlaylist.trackTypesSource;
                                playlist = playlistBuilder.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }
                    // A CANCEL that arrives while the tracks are being built is seen here through
                    // the builder.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // Gets the expanded playlist, before it replaces currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandIntent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expandIntent);
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_SAVED or an error as a second broadcast, and the stored status
                        // moves on from EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current playlist, not one carried in the intent.
                setStatus(LoadStatus.SAVING);
                filename = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.CANCEL".equals(action)) {
                // Actual processing of CANCEL action is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597858168_b8d1bf2841.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.saveMode = Playlist.PlaylistFile.SaveMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Ends the service, after which onDestroy cancels whatever file or builder job is
                // still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other, which is why
        // onHandleIntent has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
