/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer. runIntent drives the whole path: it reads the file name from a string resource, ensures
 * a folder exists, copies the asset, wraps the copy in a FileProvider content URI, then picks a
 * viewer. If the package manager reports any activity able to view a PDF, the generic intent is
 * sent; otherwise one fixed reader package is targeted, and if that is missing a dialog offers a
 * store page. No state is kept between calls, so each runIntent repeats the full copy.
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

public class Pdf24397 {

	/**
	 * Ignores null so the finally block in createProviderFile can release both streams even when
	 * one was never opened.
	 */
	private void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ensures a folder named after this class exists under the files directory, and runIntent
	 * stops if this returns false. The asset copy itself is written to the files directory root,
	 * not into this folder.
	 */
	private boolean createActivityFolder(Context context) {
		File file = new File(context.getFilesDir() + File.separator
				+ "Pdf24397");
		return file.exists() || file.mkdirs();
	}

	// Copies the named asset into destfile, replacing any previous copy.
	private boolean createProviderFile(Context context,
			String source_filename, File destfile) {
		if (destfile.exists()) {
			destfile.delete();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(source_filename);
			out = new FileOutputStream(destfile);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; a 2500-byte asset is copied
			// as chunks of 1024, 1024 and 452 bytes.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			// The finally block still runs after this return, so both streams close on success
			// too; an IOException part way leaves a partial file and yields false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return false;
	}

	private Intent getBasePDFIntent(Uri content) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(content, "application/pdf");
	    target.addCategory(Intent.CATEGORY_DEFAULT);
		return target;
	}
	
	private Intent getDataAndTypePDFIntent(Uri content) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(content, "application/pdf");
		// Lets the receiving viewer read the FileProvider content URI; setFlags replaces any flags
		// set before it.
		target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    target.addCategory(Intent.CATEGORY_DEFAULT);
		return target;		
	}


	boolean isMoreThanOnePDFReaderInstalled(Context context, Uri content) {
		if (context == null) {
			return false;
		}
		Intent target = getBasePDFIntent(content);
		List<ResolveInfo> listTarget = context.getPackageManager()
				.queryIntentActivities(target,
						PackageManager.MATCH_DEFAULT_ONLY);
		// True as soon as one activity matches, not only when several do: a device with a single
		// PDF viewer gives a list of size 1 and so true.
		return listTarget != null && !listTarget.isEmpty();
	}

 @SuppressWarnings("deprecation")
 void openUsingAdobe(Context context, Uri content) {
  if (context == null && content == null) {
   return;
  }
  Intent target = getBasePDFIntent(content);
  // Restricts resolution to this one package, so startActivity throws ActivityNotFoundException
  // when it is absent, which leads to the store dialog.
  target.setPackage("com.adobe.reader");
  target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  try {
   context.startActivity(target);
  } catch (ActivityNotFoundException e) {
   try {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
      context);
    alertDialogBuilder
      .setTitle("Adobe Reader")
      .setMessage(
        "Download Adobe Reader from appstore?")
      .setCancelable(true)
      .setPositiveButton(android.R.string.yes,
        new DialogInterface.OnClickListener() {
         public void onClick(
           DialogInterface dialog,
           int id) {
          if (StoreLauncher.isAmazonStore()) {
           StoreLauncher
             .openStore(
               context,
               "amzn://apps/android?p=com.adobe.reader",
               "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
          } else if (StoreLauncher.isSamsungStore()) {
           String intentSamsungApps = StoreLauncher
             .getSamsungStoreUri("com.adobe.reader");
           StoreLauncher
             .openStore(
               context,
               intentSamsungApps,
               "http://www.samsungapps.com/topApps/search.as?q=PDF");
          } else {
           StoreLauncher.openStore(
             context,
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
    AlertDialog alertDialog = alertDialogBuilder
      .create();
    alertDialog.show();
   } catch (ActivityNotFoundException e2) {
    Toast.makeText(context, R.string.market_not_installed,
      Toast.LENGTH_SHORT).show();
   }
  }

  // Runs after either branch, whether the reader opened or the dialog appeared, with the content
  // URI string as the event label.
  EventTracker.trackEvent("PDF", content.toString(),
    null);
 }
	
	void openUsingGenericViewer(Context context, Uri content) {
		if (context == null && content == null) {
			return;
		}
		Intent target = getDataAndTypePDFIntent(content);
		try {
			context.startActivity(target);
		} catch (ActivityNotFoundException e) {
			openUsingAdobe(context, content);
		}
	}  
	
	public void runIntent(Context context) {
		// One resource string names both the asset to read and the file written under the files
		// directory; an empty value makes the method do nothing.
		String file_name = context.getApplicationContext().getResources().getString(R.string.Pdf24397_pdf);		
		if (!file_name.isEmpty()) {
			if (createActivityFolder(context)) {
				File destfile = new File(context.getFilesDir(), file_name);
				if (createProviderFile(context, file_name, destfile)) {
					// The authority must match a FileProvider declared in the manifest whose paths
					// cover the files directory, or getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(context,
							"com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS",
							destfile);
					int viewerChoice = 0;
					if (isMoreThanOnePDFReaderInstalled(context, uri)){
						viewerChoice = 1;
					}
					 
					switch (viewerChoice) {
					case 0:
						openUsingAdobe(context, uri);

						break;
					case 1:
						openUsingGenericViewer(context, uri);

						break;
					}
				}
			}
		}
	}
}
