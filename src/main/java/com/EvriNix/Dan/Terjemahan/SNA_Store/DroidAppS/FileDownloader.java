/*
 * Runs queued file downloads as a service: onHandleIntent reads the source uri, target path,
 * accept header, rejected MIME types and overwrite flag from each intent and hands them to
 * downloadFile. downloadFile downloads through DownloadUtils while holding a Wi-Fi lock. Each
 * stage is reported as a local broadcast that copies the request's extras. Cancel requests arrive
 * through onStartCommand on the main thread while downloads run on the worker thread, so the two
 * share fromUri, timestamp, cancelled and progress through volatile fields. A cancel sets the flag
 * both on the service and on the current ProgressCallback, whose onProgress then returns true.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses broadcaster, so it must be set here before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flagging the live callback as well makes the next onProgress call of a running download
		// return true.
		cancelled = true;
		if(progress != null)
		{
			progress.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent can be null, for example when the system restarts the service; such a call
		// goes straight to the superclass.
		if(intent != null)
		{
			String intentAction = intent.getAction();
			if(intentAction != null && intentAction.equals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.action.CANCEL"))
			{
				String uri = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
				// A missing timestamp reads as 0, which always counts as current. For example, a
				// cancel stamped 100 is ignored while a download stamped 200 runs, but it is
				// honoured if either stamp is 0.
				long t = intent.getLongExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TIMESTAMP", 0);
				// Ignore cancellation requests that have a timestamp older than the current stamp
				boolean current = t == 0 || timestamp == 0 || t >= timestamp;
				// A request without a uri cancels whatever is being downloaded
				boolean process = uri == null || (uri.length() > 0 && uri.equals(fromUri) && current);
				// An empty uri never matches, and a null uri cancels regardless of timestamp.
				if(process)
				{
					cancelled = true;
					if(progress != null)
					{
						progress.cancelled = true;
					}
					// The CANCELLED broadcast names the running download's fromUri, not the uri in
					// the cancel request.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Downloads the uri to the given path, returns the file or null on error.
	 */
	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
	{
		// Resolve the file to be downloaded to
		if(uri != null && path != null)
		{
			File pathFile = new File(path);
			if(pathFile.isDirectory())
			{
				String filename = URLUtil.guessFileName(uri, null, null);
				if(filename == null)
				{
					// This is thrown rather than returned as null, so it leaves onHandleIntent
					// without any broadcast.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				pathFile = new File(pathFile, filename);
			}
			// No download and no DOWNLOADING broadcast; onHandleIntent still reports the existing
			// file as DOWNLOADED.
			if(!overwrite && pathFile.exists())
			{
				// The file already exists and may not be overwritten - no need to download
				return pathFile;
			}
			// Get the Wifi manager, so that we can keep it locked throughout our file download operation
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wlock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try
			{
				// Obtain proper lock
				if(wlock != null)
				{
					// Not reference-counted, so the single release in finally frees the lock
					// however many times it was acquired.
					wlock.setReferenceCounted(false);
					try
					{
						wlock.acquire();
					}
					catch(UnsupportedOperationException e)
					{
						// If the lock cannot be taken, the download still runs without it.
						e.printStackTrace();
					}
				}
				try
				{
					// Perform the download of the file
					String absolutePath = pathFile.getAbsolutePath();
					broadcastDownloading(uri, absolutePath, sourceIntent);

					// Each download gets a fresh callback, so a cancel flags only the transfer
					// that is current.
					progress = new ProgressCallback(uri, new Intent(sourceIntent));
					DownloadUtils.download(uri, pathFile, acceptHeader, unacceptableMimeTypes, progress);
					return pathFile;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// After the ERROR broadcast, control falls through to return null.
					broadcastError(uri, e.getMessage(), sourceIntent);
				}
			}
			finally
			{
				// Release the wifi lock
				if(wlock != null && wlock.isHeld())
				{
					wlock.release();
				}
			}
		}
		return null;
	}

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand to match cancel
	 * requests; volatile makes the latest values visible across threads.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcaster;
	/**
	 * The callback for the running download, reached from onStartCommand and onDestroy to flag
	 * cancellation.
	 */
	volatile ProgressCallback progress;
	private volatile boolean cancelled;

	/**
	 * Class used to implement progress interface and forwarding to intent for local broadcasting
	 */
	final class ProgressCallback implements DownloadUtils.ProgressListener
	{
		private String fromUri;
		/**
		 * Stays 0 until setTotalBytes is called.
		 */
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;

		ProgressCallback(String uri, Intent sourceIntent)
		{
			fromUri = uri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize()
		{
			//Calculate buffer size at 5% of total size or 2MB, whichever is bigger.
			return Math.max((int) (.05d * totalBytes), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long downloadProgress)
		{
			// Once cancelled, no more PROGRESS broadcasts are sent and true is returned on every
			// call.
			if(!cancelled)
			{
				broadcastProgress(fromUri, downloadProgress, totalBytes, sourceIntent);
			}
			return cancelled;
		}
	}

	/**
	 * Broadcast methods, sends intent through the local broadcast mechanism
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		// Set after the extras are copied, so these keys override any same keys from the source
		// intent.
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", fromUri);
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", fromUri);
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TOTAL_BYTES", totalBytes);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null)
		{
			// This Intent overload copies the extras of the source intent.
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", fromUri);
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", fromUri);
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastCancelled(String fromUri, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(sourceIntent != null)
		{
			intent.putExtras(sourceIntent);
		}
		intent.putExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stored in fields, not locals, so that onStartCommand can compare cancel requests with
		// the download in progress.
		fromUri = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS.extra.OVERWRITE", true);
		// Validity check before we start - if either fromUri or toPath is null, immediately error out
		if(fromUri != null && toPath != null)
		{
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Determine if we were cancelled during the download stage and take appropriate action
			if(cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if(file != null)
			{
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
		else
		{
			// fromUri may be null here, and it is sent as is.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
}
