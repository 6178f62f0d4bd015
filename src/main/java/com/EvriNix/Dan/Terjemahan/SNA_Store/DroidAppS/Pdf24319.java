/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and shows
 * it in an external viewer through a FileProvider content URI. runIntent fixes the order: read the
 * name, ensure a folder, copy the asset, build the URI, then pick a viewer path. Nothing is kept
 * between calls, and every run rewrites the file. When no viewer can start, a dialog offers an
 * app-store page for one fixed reader package.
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

public class Pdf24319 {


	/**
	 * Close a closeable without raising an exception.
	 * I has nothing to do with the Activity :)
	 * @param closeable the closeable to close.
	 */
	private void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}

		// A failed close is printed and ignored, so the following close in a finally block still
		// happens.
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private boolean createActivityFolder(Context c)	{
		// The folder carries the class name, yet the PDF is written next to it in getFilesDir(),
		// not within it.
		File activityFolder = new File(c.getFilesDir() + File.separator + "Pdf24319");

		if (activityFolder.exists()) {
			return true;
		}

		return activityFolder.mkdirs();
	}
       
 
	private boolean createProviderFile(Context context, String assetFile, File providerFile) {
		// Deleting an earlier copy makes every run write into an empty file.
		if (providerFile.exists()) providerFile.delete();

		InputStream in = null;
		OutputStream out = null;
		boolean result = false;
		try {
			in = context.getAssets().open(assetFile);
			out = new FileOutputStream(providerFile);
			byte[] buffer = new byte[1024];
			int read;
			// read gives -1 at end of stream, which stops the loop; a 2500-byte asset goes out as
			// 1024, 1024 and 452 bytes.
			while ((read = in .read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// Set only after the full asset is copied; an IOException keeps this false, so
			// runIntent returns early.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return result;
	}

	private Intent getBasePDFIntent(Uri path) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(path, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	private Intent getDataAndTypePDFIntent(Uri path) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(path, "application/pdf");
		// Read permission lets the receiving viewer open the content URI; on a new intent,
		// setFlags leaves no other flag set.
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
		boolean result = false;
		if (context != null) {
			Intent pdfIntent = getBasePDFIntent(path);
			List<ResolveInfo> ppi = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// True when one or more activities accept the PDF view intent; a null context yields
			// false.
			result = !(ppi == null || ppi.isEmpty());
		}
		return result;
	}

	void openUsingAdobe(Context context, Uri path) {
		if (context == null && path == null) return;
		Intent adobe = getBasePDFIntent(path);
		adobe.setPackage("com.adobe.reader");
		adobe.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// Limited by setPackage, this throws ActivityNotFoundException when that package is
			// not installed, and the dialog follows.
			context.startActivity(adobe);
		} catch (ActivityNotFoundException e1) {
			try {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
					.setMessage("Download Adobe Reader from appstore?")
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											@Override public final void onClick(DialogInterface dialog, int id) {
												// Every store branch hands openStore an in-store URI
												// and a web URL to use.
												if (StoreLauncher.isAmazonStore()) {
													StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
												}
												else if (StoreLauncher.isSamsungStore()) 
												{
													final String REDIRECT_URL_SAMSUNG_STORE = "http://www.samsungapps.com/topApps/search.as?q=PDF";
													String marketUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
            										StoreLauncher.openStore(context, marketUri, REDIRECT_URL_SAMSUNG_STORE);
												}
												else
												{
													StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
												}
											}
										})
										.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
											 public final void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
				builder.create().show();
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
		// Logged both when the viewer launched and when the dialog appeared.
		EventTracker.trackEvent("PDF", path.toString(), null);
	}

	void openUsingGenericViewer(Context context, Uri path) {
		if (context == null && path == null) return;
		Intent anyPdf = getDataAndTypePDFIntent(path);
		try {
			context.startActivity(anyPdf);
		} catch (ActivityNotFoundException e) {
			// If the generic launch fails, the single-package path is tried instead.
			openUsingAdobe(context, path);
		}
	}

	public void runIntent(Context c)
	{	
		// application context
		Context appcontext = c.getApplicationContext();

		// id to file
		String pdfFileName = appcontext.getResources().getString(R.string.Pdf24319_pdf);
		        
		// An empty resource value means no PDF is configured, so the method returns.
		if (pdfFileName.isEmpty()) return;
				
        // if file folder exists
		if (!createActivityFolder(c)) return;

		// create file
		File providerFile = new File(c.getFilesDir(), pdfFileName);
		if (!createProviderFile(c, pdfFileName, providerFile)) return;

		// pdf file exists
		Uri path = FileProvider.getUriForFile(c, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", providerFile);
		// The authority must match a FileProvider declared for this app, or getUriForFile throws;
		// a matching viewer then picks the generic path, and no match goes straight to the
		// single-package path.
		if (isMoreThanOnePDFReaderInstalled(c, path))
		{
			openUsingGenericViewer(c, path);
		}
		else
		{
			openUsingAdobe(c, path);
		}
	}
	
}
