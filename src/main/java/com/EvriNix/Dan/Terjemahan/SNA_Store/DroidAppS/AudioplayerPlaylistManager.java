/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its progress as a LoadStatus,
 * both in a volatile field and in SharedPreferences, so the static getters can answer without a
 * running instance. Loading reads a file, checks its age and publishes the result into the static
 * currentPlaylist. Expanding and saving work on that shared playlist: expanding appends tracks
 * from four string-array resources, and saving writes it to a file. A CANCEL request skips the
 * queue in onStartCommand and flags whatever loader or builder is active.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Playlist.PlaylistBuilder;
import com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them;
	 * ERROR and NOT_LOADED carry the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager.broadcast.ERROR";
	
 	private static final String EXTRA_FILENAME = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Serves as the preferences file name, and with a trailing dot it is the common start of every
	 * ACTION and BROADCAST constant above, which is what getActionPrefix returns.
	 */
	private static final String PREFS_NAME = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.Audioplayer_1597857607_60517e840e.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker; nothing resets it, so
	 * every later load or expand handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save; CANCEL and onDestroy set its saveMode to CANCELLED.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	
	/**
	 * Static and shared with the rest of the app; successful load and expand broadcasts and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public AudioplayerPlaylistManager() {
		// The name given to the worker thread.
		super("Audioplayer_1597857607_60517e840e_PlaylistManager");
	}
	
	/**
	 * These helpers read the persisted status, so a value written by an earlier run stays visible
	 * until a new status is stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = AudioplayerPlaylistManager.getStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = AudioplayerPlaylistManager.getStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = AudioplayerPlaylistManager.getStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * Returns UNKNOWN until some status has been stored; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a LoadStatus name.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus output = LoadStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			output = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return output;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent takes intents strictly in order, so a
		// cancel queued behind running work would arrive only after that work finished. The intent
		// still goes to super and is queued, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.saveMode = PlaylistFile.SaveMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so observers see the request
				// start even when it is rejected straight away.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns; a builder left over from an earlier EXPAND in
				// this instance also counts if it was cancelled.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status is already FRESH here; the broadcast helper also stores the playlist into
				// currentPlaylist.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}
				// A null result without cancellation means loadPlaylist stored STALE, NOT_FOUND or
				// ERROR_LOADING, and that status travels in the broadcast.
				broadcastPlaylistNotLoaded(filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Takes a local copy of the static playlist so a concurrent setCurrentPlaylist
				// cannot swap it partway through the expansion.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still passes the empty-string test: null with the flag set
				// gives save == true, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null){
					Resources resources = getResources();
					if (resources != null) {
						// The builder reuses the current id and title and copies the four source
						// fields before appending the resource arrays. It is kept in a field so
						// that CANCEL and onDestroy can cancel it while addTracks or build runs.
						playlistExpander = new PlaylistBuilder(playlistId, playlist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.filesSource = playlist.filesSource;
							playlistExpander.titlesSource = playlist.titlesSource;
							playlistExpander.descriptionsSource = playlist.descriptionsSource;
							playlistExpander.trackTypesSource = playlist.trackTypesSource;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrived during addTracks or build is reported as cancelled, not as
				// an error.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Order matters: EXPANDED is stored, AudioService is told, the broadcast sets
				// currentPlaylist, and only then is newPlaylist saved.
				if (newPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever the static playlist holds at this moment; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. Every case
	 * except cancelled stores its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist output = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so age runs from the start of the request.
				// For example, with maxAge 86400000 and lastModified 1000 ms earlier, age is 1000
				// and the file is read; a lastModified later than this time gives a negative age,
				// which counts as STALE unless maxAge is 0 or less.
				long currentTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at LOADING for the caller to report; a failed
				// one stores ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
					return null;
				}
				long age = currentTimestamp - playlistLoader.lastModified;
				if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
					output = playlistLoader.read(this);
					setStatus(LoadStatus.FRESH);
					// AudioService hears about the playlist before any broadcast is sent.
					AudioService.onPlaylistLoaded(output);
				} else {
					setStatus(LoadStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return output;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is stored again because the expand path arrives here with status EXPANDED;
		// onDestroy relies on this status to leave the write running.
		setStatus(LoadStatus.SAVING);
		// The writer replaces any loader from an earlier load, so CANCEL now marks this save.
		playlistLoader = new PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers store the failure status first, so receivers get the reason along with the
		// optional filename and id.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist
			// get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences settings = AudioplayerPlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cut off: the loader is marked cancelled only when the status
		// is not SAVING and it is still loading or saving.
		if (status != LoadStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.saveMode = PlaylistFile.SaveMode.CANCELLED;
		}
		// Only a builder that is still running or completing is cancelled.
		if (playlistExpander != null && (playlistExpander.isCompleting() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Lets other code replace the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
