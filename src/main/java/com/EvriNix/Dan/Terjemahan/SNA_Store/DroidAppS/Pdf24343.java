/*
 * Copies a PDF asset, named by the string resource Pdf24343_pdf, into the app's private files
 * directory and hands it to a viewer through a FileProvider content URI. runIntent drives the
 * sequence: it checks the name and a marker folder, copies the asset, builds the URI, then picks a
 * launch path. When some activity resolves a PDF view intent, openUsingGenericViewer lets the
 * system pick one. Otherwise openUsingAdobe targets one fixed package and, if that package is
 * missing, shows a dialog offering store links. No state is kept between calls, and each run
 * deletes and recopies the asset.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf24343 {

	public void runIntent(final Context ctx) {
		// An empty resource value stops the whole sequence at the check below; the same string
		// names both the asset to read and the file to write.
		final String fileName = ctx.getApplicationContext().getResources().getString(R.string.Pdf24343_pdf);


		if (!fileName.isEmpty() && createActivityFolder(ctx)) {

			final File aAppDir = new File(ctx.getFilesDir(),fileName);
			if (createProviderFile(ctx, fileName, aAppDir)) {
				// The authority must match a FileProvider declared in the manifest whose paths
				// cover the files directory, or getUriForFile throws IllegalArgumentException.
				final Uri uri = FileProvider.getUriForFile(ctx, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", aAppDir);
				
				// The method returns true when at least one activity matches, so the system path
				// is taken whenever any viewer exists and the fixed-package path only when none
				// does.
				if (isMoreThanOnePDFReaderInstalled(ctx, uri)) {

					openUsingGenericViewer(ctx,uri);
				}
				else {
					openUsingAdobe(ctx, uri);
				}
			}
		}
	}

	private boolean createActivityFolder(final Context ctx) {
		/** create activity folder in effect */
		final File aFolder = new File(ctx.getFilesDir() + File.separator + "Pdf24343");
		// Short-circuit keeps mkdirs from running when the folder already exists; false here stops
		// runIntent before copying. The PDF itself is written beside this folder, not inside it.
		return aFolder.exists() || aFolder.mkdirs();
	}

	private boolean createProviderFile(final Context ctx, final String fileName, final File aAppDir) {
		/** remove old work file if it exists */
		if (aAppDir.exists()) {
			aAppDir.delete();
		}
		/** copy the asset into the work file */
		InputStream is = null;
		OutputStream os = null;
		final int sMaxBufferSize = 1024;
		try {
			is = ctx.getAssets().open(fileName);
			os = new FileOutputStream(aAppDir);
			byte[] data = new byte[sMaxBufferSize];
			// read may fill less than the buffer, so only bytesRead bytes are written; a 2500-byte
			// asset goes out as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
			for (int bytesRead; (bytesRead = is.read(data)) > 0;) {
				os.write(data, 0, bytesRead);
			}
			// The finally block still closes both streams before this value reaches the caller.
			return true;
		}
		catch (IOException raised) {
			// A missing asset also lands here, since open throws FileNotFoundException; os is then
			// still null and close skips it.
			raised.printStackTrace();
		}
		finally {
			close(is);
			close(os);
		}
		return false;
	}

	private void close(final Closeable closeAbleObject) {
		if (closeAbleObject == null) {
			return;
		}
		try {
			closeAbleObject.close();
		}
		catch (IOException raised) {
			raised.printStackTrace();
		}
	}

	private Intent getDataAndTypePDFIntent(final Uri providerUri) {
		final Intent aIntent = new Intent(Intent.ACTION_VIEW);
		aIntent.setDataAndType(providerUri, "application/pdf");
		// The grant lets the receiving viewer read the content URI, which points into this app's
		// private storage.
		aIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		aIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return aIntent;
	}

	private Intent getBasePDFIntent(final Uri providerUri) {
		final Intent aIntent = new Intent(Intent.ACTION_VIEW);
		aIntent.setDataAndType(providerUri, "application/pdf");
		aIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return aIntent;
	}

	boolean isMoreThanOnePDFReaderInstalled(final Context ctx, final Uri providerUri) {
		if (ctx != null) {
			final Intent aPDFReaderIntent = getBasePDFIntent(providerUri);
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
			// startActivity could launch for this implicit intent.
			final List<ResolveInfo> pdfActivities = ctx
					.getPackageManager()
					.queryIntentActivities(aPDFReaderIntent,PackageManager.MATCH_DEFAULT_ONLY);
			if (pdfActivities != null && !pdfActivities.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	void openUsingAdobe(Context ctx,Uri providerUri) {
		if (ctx != null || providerUri != null) {		    	
			final Intent aIntent = getBasePDFIntent(providerUri);
			// Restricting the intent to one package makes startActivity throw
			// ActivityNotFoundException when that package is absent, which leads to the download
			// prompt below.
			aIntent.setPackage("com.adobe.reader");
			aIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				ctx.startActivity(aIntent);
			}
			catch (ActivityNotFoundException ex) {	
				final String appName = "Adobe Reader";
				try {	
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
					builder.setTitle(appName).setMessage("Download Adobe Reader from appstore?").setCancelable(true);                   
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {	
							// The branch only chooses which store link and web fallback link are
							// passed to StoreLauncher.openStore.
							if(StoreLauncher.isAmazonStore()) {
								StoreLauncher.openStore(ctx, 
										"amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							}
							else {
								if(StoreLauncher.isSamsungStore()) {
									String link = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
									StoreLauncher.openStore(ctx, 
											link, "http://www.samsungapps.com/topApps/search.as?q=PDF");
								}
								else {
									StoreLauncher.openStore(ctx, 
											"market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
						}
					}).setNegativeButton(android.R.string.no,

							new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					android.support.v7.app.AlertDialog aMessage = builder.create();
					aMessage.show();
				}
				catch (ActivityNotFoundException exMarketNotInstalled) {
					Toast aToast = Toast.makeText(ctx, R.string.market_not_installed, Toast.LENGTH_SHORT);
					aToast.show();
				}
			}		    	
			// Runs after the try/catch, so the event is logged whether the viewer started or the
			// dialog was shown instead.
			EventTracker.trackEvent("PDF", providerUri.toString(), null);
		}
	}
	void openUsingGenericViewer(Context ctx,Uri providerUri) {
		if (ctx != null || providerUri != null) {
			/* share pdf file with any application installed on user's device */
			final Intent aPDFViewerIntent = getDataAndTypePDFIntent(providerUri);
			try {	
				// If no activity handles the intent, control falls to the fixed-package path,
				// which may in turn offer the download dialog.
				ctx.startActivity(aPDFViewerIntent);
			}
			catch (ActivityNotFoundException ex) {
				/* we got case where PDF viewer was not installed nor registered with intent of ACTION_VIEW */
				openUsingAdobe(ctx,providerUri);
			}
		}
	}

}
