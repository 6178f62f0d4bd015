/*
 * Drives the player screen. On start it listens for playlist broadcasts, binds AudioService and
 * the cache service, and asks the playlist manager to load this player's file. A loaded playlist
 * fills the track list, and a missing one gets a placeholder while the manager expands and saves
 * it from array resources. Tapping a track plays it, preferring the cached file, and loads its
 * lyrics. The info button reads tags on a worker thread, and small callback classes then update
 * the shared track fields and dialogs 2 and 3.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The first audio player: lists the tracks of its playlist, plays the one tapped through
 * AudioService, shows its lyrics and track info, and downloads it into the audio cache. A
 * subclass is another player with its own playlist manager, title and playlist resources.
 */
public class AudioplayerActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Prefix of the extra keys sent with EXPAND; it names the PlaylistManager even for subclasses.
     */
    static final String EXTRA = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.";

    /**
     * Written by LyricsCallback and shown when no lyrics are present; it is package-private so the
     * nested classes can set it.
     */
    String lyricsError;
    /**
     * The track fields are filled by selectTrack and the info callbacks and read by trackDetails
     * and the notification; resetCurrentTrackInfo empties them all again.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Becomes true once either info callback has finished, and false again on reset.
     */
    boolean trackInfoLoaded;

    private Playlist playlist;
    private AudioItem currentTrack;
    private Lyrics lyrics;
    private LyricsLoader lyricsLoader;
    private AudioService audioService;
    private AudioCacheApi audioCache;
    private ListView trackList;
    private TextView trackView;
    private TextView lyricsView;

    /**
     * Registered from onStart to onStop for this player's three playlist broadcasts.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: with no saved playlist, the screen gets a placeholder Playlist built from
            // the file name and activity title. EXPAND is then sent with the four array ids in
            // getPlaylistArrays order, asking the manager to save the result under the same file
            // name.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(getPlaylistFileName(), getTitle().toString()));
                int[] arrays = getPlaylistArrays();
                startService(new Intent(getActionPrefix() + "action.EXPAND", null, context, getManagerClass())
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFileName()));
            } else {
                // Both LOADED and EXPANDED show the manager's current playlist rather than
                // anything carried by the broadcast.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    // ---- What sets the players apart ----

    protected String getActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    protected Class<?> getManagerClass() {
        return AudioplayerPlaylistManager.class;
    }

    protected Intent createLoadIntent(String fileName) {
        return AudioplayerPlaylistManager.createLoadIntent(this, fileName);
    }

    protected Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /** Files, titles, descriptions and track types. */
    protected int[] getPlaylistArrays() {
        // The order must match the indexes the receiver reads: 0 files, 1 titles, 2 descriptions,
        // 3 track types.
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    protected String getPlaylistFileName() {
        // Example: this class gives "AudioplayerActivity.playlist", and a subclass gets its own
        // simple name, so each player keeps a separate file.
        return getClass().getSimpleName() + ".playlist";
    }

    // ---- The screen ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = findViewById(R.id.tracks);
        trackView = findViewById(R.id.track);
        lyricsView = findViewById(R.id.lyrics);
        trackList.setOnItemClickListener((parent, view, position, id) -> selectTrack(position));
        findViewById(R.id.track_info).setOnClickListener(v -> loadTrackInfo());
        findViewById(R.id.download).setOnClickListener(v -> downloadTrack());
        // Notification channels exist only from Android O; showTrackInNotification posts to this
        // "audio_player" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Only this player's prefix is matched, so broadcasts from another player's manager don't
        // reach this screen.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Both services use this activity as their connection, and onServiceConnected tells them
        // apart by the object the binder returns.
        bindService(new Intent(this, AudioService.class), this, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        // The load is requested after the receiver is registered, so its reply has a listener.
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onStop();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Every binder is treated as a LocalBinder, and any service that isn't an AudioService is
        // taken to be the cache API.
        Object service = ((LocalBinder<Object>) binder).getService();
        if (service instanceof AudioService) {
            audioService = (AudioService) service;
        } else {
            audioCache = (AudioCacheApi) service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Here the component's class name decides which reference to clear.
        if (name.getClassName().equals(AudioService.class.getName())) {
            audioService = null;
        } else {
            audioCache = null;
        }
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        // List positions match playlist.tracks indexes, which selectTrack relies on.
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** The file of the track when the audio cache holds it, else its uri. */
    private String source(AudioItem item) {
        return audioCache != null && audioCache.isDownloaded(item.path) ? audioCache.getFilePath(item.path) : item.path;
    }

    private void selectTrack(int position) {
        AudioItem item = playlist.tracks.get(position);
        currentTrack = item;
        // Only title and path are set, so the details show empty artist, album and genre until
        // info is loaded.
        resetCurrentTrackInfo();
        trackTitle = item.title;
        trackPath = item.path;
        refreshTrackViews();
        // If AudioService isn't bound yet, the track is only selected, not played, but its lyrics
        // still load.
        if (audioService != null) {
            audioService.play(playlist, position, source(item));
        }
        // The previous load is cancelled and the lyrics cleared, so the old track's text cannot
        // show for the new one.
        if (lyricsLoader != null) {
            lyricsLoader.cancel(true);
        }
        lyrics = null;
        lyricsError = null;
        // Once loading ends, the override shows whatever lyrics state exists, including any
        // lyricsError the callback kept.
        lyricsLoader = new LyricsLoader(this, item.path, new LyricsCallback(this, item)) {
            @Override
            protected void onPostExecute(Lyrics loaded) {
                super.onPostExecute(loaded);
                showLyrics();
            }
        };
        lyricsLoader.execute();
    }

    void setLyrics(AudioItem item, Lyrics lyrics) {
        // This identity check drops lyrics that arrive for a track no longer selected.
        if (item == currentTrack) {
            this.lyrics = lyrics;
            showLyrics();
        }
    }

    private void showLyrics() {
        // With no lyrics, lyricsError shows, which is null when no error code was kept.
        lyricsView.setText(lyrics != null ? lyrics.text : lyricsError);
    }

    /** Reads the downloaded track's tags off the main thread, then shows them in dialog 2. */
    private void loadTrackInfo() {
        final AudioItem item = currentTrack;
        if (item == null) {
            return;
        }
        // Dialog 3 is the progress dialog, and each outcome class removes it before reporting.
        showDialog(3);
        // The cache is queried on the main thread before the worker starts, so the worker never
        // reads audioCache, which onServiceDisconnected may null.
        final boolean downloaded = audioCache != null && audioCache.isDownloaded(item.path);
        final String file = downloaded ? audioCache.getFilePath(item.path) : null;
        new Thread(() -> {
            // A track that isn't downloaded skips tag reading, and the dialog shows only its title
            // and path.
            if (!downloaded) {
                runOnUiThread(new ShowTrackWithoutInfo(this, item));
                return;
            }
            // A RuntimeException from setDataSource or extractMetadata ends in ShowTrackInfoError.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Results go back to the UI thread because the callbacks touch views, dialogs and
                // the notification.
                runOnUiThread(() -> new ShowTrackInfo(this, item).onTrackInfoLoaded(info));
            } catch (RuntimeException e) {
                runOnUiThread(new ShowTrackInfoError(this));
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // Nothing was opened.
                }
            }
        }).start();
    }

    /** Downloads the current track into this player's audio cache file. */
    private void downloadTrack() {
        if (currentTrack != null && audioCache != null) {
            // Example: this class sets "AudioplayerActivity.cache" and a subclass sets its own
            // name, right before asking for the download.
            audioCache.setCurrentFile(getClass().getSimpleName() + ".cache");
            audioCache.download(currentTrack.path);
        }
    }

    /**
     * Callers fill title and path themselves after this reset.
     */
    void resetCurrentTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackPath = "";
        trackInfoLoaded = false;
    }

    private String trackDetails() {
        // Fills the track_details string with title, artist, album, genre and path; the track view
        // and dialog 2 both use it.
        return getString(R.string.track_details, trackTitle, trackArtist, trackAlbum, trackGenre, trackPath);
    }

    void refreshTrackViews() {
        trackView.setText(trackDetails());
    }

    /**
     * Posts, or replaces, the single player notification on the channel made in onCreate, with the
     * title and "artist · album".
     */
    void showTrackInNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification,
                new NotificationCompat.Builder(this, "audio_player")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(trackTitle)
                        .setContentText(trackArtist + " · " + trackAlbum)
                        .build());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 is the progress dialog shown while tags load, 2 is the info alert.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            // Built with a placeholder message; onPrepareDialog sets the current details each time
            // it is shown.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackDetails());
        }
    }

    /**
     * Keeps the item it was made for, so setLyrics can drop results for a track no longer
     * selected.
     */
    static final class LyricsCallback implements LyricsLoader.Callback {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        LyricsCallback(AudioplayerActivity player, AudioItem audioItem) {
            audioplayer = player;
            item = audioItem;
        }

        @Override
        public final void onLyricsLoaded(Lyrics lyrics) {
            audioplayer.setLyrics(item, lyrics);
        }

        @Override
        public final void onLyricsError(String message, int code) {
            // lyricsError is kept only for FAILED and NONE. Other error codes are ignored.
            if(code == LyricsLoader.FAILED || code == LyricsLoader.NONE)
                audioplayer.lyricsError = message;
        }
    }

    /**
     * Runs on the UI thread after tags are read; it fills the track fields, posts the notification
     * and shows dialog 2.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        ShowTrackInfo(AudioplayerActivity player, AudioItem audioItem) {
            audioplayer = player;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed first, before the track fields are reset and filled in.
            audioplayer.removeDialog(3);
            audioplayer.resetCurrentTrackInfo();
            audioplayer.trackTitle = item.title;
            // A null info still counts as loaded, with artist, album and genre left empty.
            if(info != null) {
                audioplayer.trackArtist = info.artist;
                audioplayer.trackAlbum = info.album;
                audioplayer.trackGenre = info.genre;
            } else {
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackGenre = "";
            }
            audioplayer.trackComment = "";
            audioplayer.trackPath = item.path;
            audioplayer.showTrackInNotification();
            // The flag is set before refreshTrackViews, so the views see the completed track state.
            audioplayer.trackInfoLoaded = true;
            audioplayer.refreshTrackViews();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Used when the track isn't downloaded, taking the same steps as ShowTrackInfo with blank
     * tags.
     */
    static final class ShowTrackWithoutInfo implements Runnable {
        final AudioplayerActivity audioplayer;
        final AudioItem item;

        ShowTrackWithoutInfo(AudioplayerActivity player, AudioItem audioItem) {
            audioplayer = player;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Without track info, only the title and path come from the item, and the other fields are
            // blanked.
            audioplayer.removeDialog(3);
            audioplayer.resetCurrentTrackInfo();
            audioplayer.trackTitle = item.title;
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
            audioplayer.trackComment = "";
            audioplayer.trackPath = item.path;
            audioplayer.showTrackInNotification();
            audioplayer.trackInfoLoaded = true;
            audioplayer.refreshTrackViews();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when reading the downloaded file's tags threw.
     */
    static final class ShowTrackInfoError implements Runnable {
        final AudioplayerActivity audioplayer;

        ShowTrackInfoError(AudioplayerActivity player) {
            audioplayer = player;
        }

        @Override
        public final void run() {
            // Only the dialog and a toast are handled here. The current track fields are left as they
            // were.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
