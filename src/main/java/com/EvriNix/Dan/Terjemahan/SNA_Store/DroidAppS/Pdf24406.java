/*
 * Copies a PDF asset, named by a string resource, into app-private storage and opens it in a
 * viewer. runIntent runs the steps in order: read the asset name, ensure a "Pdf24406" folder
 * exists, copy the asset, wrap the copy in a FileProvider content URI, then choose a launch path.
 * If any PDF viewer is found, a plain view intent is sent; otherwise, or if that launch fails,
 * openUsingAdobe targets one fixed package and shows a store dialog when it is missing.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf24406 {

	/**
	 * True when the folder already exists or mkdirs creates it; false only when it is absent and
	 * cannot be made.
	 */
	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + File.separator+"Pdf24406");
		if (!folder.exists() && !folder.mkdirs())
			return false;
		return true;
	}

	/**
	 * Null is skipped, so a stream that never opened is harmless in the copy's finally block;
	 * close errors are only printed.
	 */
	private void close(Closeable ourResource) {
		if (null == ourResource)
			return;

		try {
			ourResource.close();

		} catch (IOException ie) {
			ie.printStackTrace();
		}

	}

	private boolean createProviderFile(Context context, String asset, File file) {

		if (file.exists()) {
			file.delete();
		}

		InputStream in = null;
		OutputStream out = null;

		try {
			in = context.getAssets().open(asset);
			out = new FileOutputStream(file);

			// Writes only the bytes actually read: a 2500-byte asset goes as 1024, 1024 and 452
			// bytes, then read returns -1 and the loop ends.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			// True only after the whole asset is copied; an IOException from opening or copying
			// leads to false, and finally closes both streams either way.
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return false;
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// setFlags replaces any flags with the read grant, so the chosen viewer can read this
		// app's content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
		if (null != context) {
			Intent intent = getBasePDFIntent(uri);
			List<ResolveInfo> intentList = context.getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);

			// One matching activity is enough for true; a null or empty list, or a null context,
			// gives false.
			return !(intentList == null || intentList.isEmpty());
		}
		return false;
	}

	void openUsingAdobe(final Context context, Uri uri) {

		if (null != context || null != uri) {
			Intent intent = getBasePDFIntent(uri);
			// Limiting the intent to one package makes startActivity throw
			// ActivityNotFoundException when that app is absent, which leads to the dialog below.
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException exception) {

				try {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					final AlertDialog alert;
					builder.setTitle("Adobe Reader")
							.setIcon(null).setCancelable(true)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											if (StoreLauncher.isAmazonStore()) {
												StoreLauncher
														.openStore(context,
																"amzn://apps/android?p=com.adobe.reader",
																"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
											} else if (StoreLauncher.isSamsungStore()) {
												// Samsung specific
												String samsungApps = StoreLauncher
														.getSamsungStoreUri("com.adobe.reader");
												StoreLauncher
														.openStore(context,
																samsungApps,
																"http://www.samsungapps.com/topApps/search.as?q=PDF");
											} else {
												StoreLauncher
														.openStore(context,
																"market://details?id=com.adobe.reader",
																"https://play.google.com/store/apps/details?id=com.adobe.reader");
											}
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					alert = builder.create();

					alert.show();
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context, R.string.market_not_installed,
							Toast.LENGTH_SHORT).show();
				}
			}

			// Runs after both the launch and the dialog branch, whether or not a viewer opened.
			EventTracker.trackEvent("PDF", uri.toString(), null);
		}
	}

	void openUsingGenericViewer(Context context, Uri uri) {

		if (null != context || null != uri) {
			Intent intent = getDataAndTypePDFIntent(uri);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				openUsingAdobe(context, uri);
			}
		}
	}

	public void runIntent(Context context) {
		String asset = context.getApplicationContext().getResources().getString(R.string.Pdf24406_pdf);

		// An empty resource value ends the flow with no message.
		if (!asset.isEmpty()){
			if (createActivityFolder(context)) {
				// The copy is named after the asset and sits directly in the files dir, not inside
				// the folder made above.
				File file = new File(context.getFilesDir(), asset);
				if (createProviderFile(context, asset, file)) {

					// The authority must match a FileProvider declared in the manifest whose paths
					// cover the files dir, or getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(context,
							"com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);

					if (isMoreThanOnePDFReaderInstalled(context, uri)) {
						openUsingGenericViewer(context, uri);
					} else {
						openUsingAdobe(context, uri);
					}

				}
			}
		}
	}

}
