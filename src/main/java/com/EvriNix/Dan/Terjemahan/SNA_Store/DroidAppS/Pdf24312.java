/*
 * Copies one PDF bundled in the app's assets into internal storage and hands it to an external
 * viewer. runIntent drives the flow: it reads the asset name from a string resource, ensures a
 * private folder exists, copies the asset over any earlier copy, then wraps the file in a
 * FileProvider content URI. If any activity answers a PDF view query it launches a generic view
 * intent; otherwise it targets one fixed reader package, and when that reader is missing a dialog
 * offers its store page. Failures of the folder or copy step end the flow silently, with nothing
 * returned to the caller.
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

public class Pdf24312 {

   /**
    * Used as the FileProvider authority; getUriForFile needs it to match a provider authority
    * declared for this app, or it throws.
    */
   private static final String packageName = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS";

   /**
    * Closes a stream from the copy's finally block; null is skipped because a failed open leaves
    * the reference unset, and a close error is only printed so it does not change the copy's
    * result.
    */
   private void close(Closeable object) {
      if (null == object) {
         return;
      }

      try {
         object.close();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Returns true when the Pdf24312 folder under the internal files directory already exists or
    * mkdirs creates it; false stops runIntent before any copy.
    */
   private boolean createActivityFolder(Context context) {
      File folder = new File(context.getFilesDir()  + File.separator + "Pdf24312");

      if (folder.exists()) {
         return true;
      }

      if (folder.mkdirs()) {
         return true;
      }
      return false;
   }

   /**
    * Copies the named asset byte for byte into newFile and reports true only if the read loop ends
    * without an IOException.
    */
   private boolean createProviderFile(Context context, String privateFile, File newFile) {
      if (newFile.exists()) {
         // An earlier copy is removed first; the result of delete is not checked.
         newFile.delete();
      }
      boolean successful = false;
      InputStream in = null;
      OutputStream out = null;
      try {
         in = context.getAssets().open(privateFile);
         out = new FileOutputStream(newFile);

         int read;
         // read the input file and write data to output file
         byte[] buffer = new byte[1024];
         // read returns -1 at end of stream, which ends the loop; for example a 2500-byte asset is
         // written as chunks of 1024, 1024 and 452 bytes.
         while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
         }
         // Reached only after the last chunk is written; an exception from open, read or write
         // leaves this false.
         successful = true;
      } catch (IOException ex) {
         ex.printStackTrace();
      } finally {
         // Both streams are closed whatever happened, input first; either may still be null if
         // opening failed.
         close(in);
         close(out);
      }
      return successful;
   }

   /**
    * Bare view intent with no permission flags; used for the resolver query and as the base of the
    * targeted reader intent, which adds its own grant flag.
    */
   private Intent getBasePDFIntent(Uri data) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(data, "application/pdf");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }

   private Intent getDataAndTypePDFIntent(Uri data) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(data, "application/pdf");
      // setFlags replaces any existing flags with the read grant so the chosen viewer may read the
      // content URI.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }

   /**
    * Asks the package manager for activities that accept the bare view intent in the default
    * category; returns true when the list has at least one entry, and false for a null context.
    */
   boolean isMoreThanOnePDFReaderInstalled(Context context, Uri data) {
      boolean moreThanOne = false;
      if (null != context) {
         Intent intent = getBasePDFIntent(data);
         PackageManager packageManager = context.getPackageManager();
         List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

         if (list != null && !list.isEmpty()) {
            moreThanOne = true;
         }
      }
      return moreThanOne;
   }

   /**
    * Starts the view intent limited to one reader package; if no such activity exists it shows a
    * yes/no dialog whose yes button opens that package's store page.
    */
   void openUsingAdobe(final Context context, Uri data) {
      if (null == context && null == data) {
         return;
      }

      final Intent adobeIntent = getBasePDFIntent(data);
      // setPackage restricts resolution to this single package, so startActivity throws
      // ActivityNotFoundException when it is not installed.
      adobeIntent.setPackage("com.adobe.reader");
      adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      try {
         context.startActivity(adobeIntent);
      } catch (ActivityNotFoundException ex) {
         try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override public final void onClick(DialogInterface dialog, int which) {
                     // The store is picked by StoreLauncher checks in this order; each openStore
                     // call passes an app-store scheme link first and a web link second.
                     if (StoreLauncher.isAmazonStore()) {
                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                           "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                     } else if (StoreLauncher.isSamsungStore()) {
                        String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                        StoreLauncher.openStore(context, samsungUri,
                           "http://www.samsungapps.com/topApps/search.as?q=PDF");
                     } else {
                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                           "https://play.google.com/store/apps/details?id=com.adobe.reader");
                     }
                  }
               }).setNegativeButton(android.R.string.no,
               new DialogInterface.OnClickListener() {
                  @Override public final void onClick(DialogInterface dialog, int id) {
                     // The no button only closes the dialog; nothing is opened.
                     dialog.cancel();
                  }
               });

            builder.create().show();
         } catch (ActivityNotFoundException ex1) {
            // Shown if an ActivityNotFoundException escapes while the dialog is built or shown.
            Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
         }
      }
      // Logged after either branch, whether the reader started or the dialog appeared.
      EventTracker.trackEvent("PDF", data.toString(), null);
   }

   /**
    * Tries any viewer for the PDF with read permission granted; if none takes the intent, it falls
    * back to the targeted reader path.
    */
   void openUsingGenericViewer(Context context, Uri data) {
      if (null == context && null == data) {
         return;
      }

      final Intent viewIntent = getDataAndTypePDFIntent(data);

      try {
         context.startActivity(viewIntent);
      } catch (ActivityNotFoundException ex) {
          openUsingAdobe(context, data);
      }
   }

   public void runIntent(Context context) {
      // The same resource string names both the asset to read and the copy written to internal
      // storage.
      String activityAssetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf24312_pdf);

      // Basic error check
      if ("".equals(activityAssetFileName)) {
         // An empty name means no PDF is configured, so nothing is copied or opened.
         return;
      }

      if (createActivityFolder(context)) {
         File file = new File(context.getFilesDir(), activityAssetFileName);

         if (createProviderFile(context, activityAssetFileName, file)) {
            // Turns the private file path into a content URI that other apps can be granted read
            // access to.
            Uri uriToFile = FileProvider.getUriForFile(context, packageName, file);
            // With at least one matching activity the generic intent lets the system pick a
            // viewer; with none, the targeted path leads to the store dialog.
            if (isMoreThanOnePDFReaderInstalled(context, uriToFile)) {
               openUsingGenericViewer(context, uriToFile);
            } else {
               openUsingAdobe(context, uriToFile);
            }
         }
      }
   }
}
