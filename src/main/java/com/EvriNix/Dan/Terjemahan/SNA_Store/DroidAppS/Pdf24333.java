/*
 * Copies one bundled PDF asset into app-private storage and hands it to a PDF viewer through a
 * content URI. runIntent is the entry point: it reads the asset name from a string resource,
 * ensures a folder exists, copies the asset, then builds a FileProvider URI. A package-manager
 * query picks the route. If any viewer matches, openUsingGenericViewer runs, and it falls back to
 * openUsingAdobe on failure. openUsingAdobe targets one package and, when that package is absent,
 * offers an app-store dialog. Nothing is kept between calls, so each run repeats the copy.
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

public class Pdf24333 {
    public void runIntent(final Context context) {
        // The asset name comes from a resource tied to this class; a blank value ends the call
        // before any disk work.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf24333_pdf);
        if ("".equals(fileName)) {
            return;
        }
        // The folder step must succeed before copying; on failure the call returns silently with
        // nothing shown.
        if (!createActivityFolder(context)) {
            return;
        }
        // The copy is written directly in the files directory under the same name as the asset.
        File providerFile = new File(context.getFilesDir(), fileName);
        if (!createProviderFile(context, fileName, providerFile)) {
            return;
        }
        // The authority must match a FileProvider declared for the app, and getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        Uri pdfUri =  FileProvider.getUriForFile(context,"com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS",providerFile);
        // With at least one matching viewer the generic route runs; with none, the Adobe route
        // runs and ends in the store dialog.
        boolean isMoreThanOnePDFReaderInstalled = isMoreThanOnePDFReaderInstalled(context, pdfUri);
        if (isMoreThanOnePDFReaderInstalled) {
            openUsingGenericViewer(context, pdfUri);
        }
        else {
            openUsingAdobe(context, pdfUri);
        }
    }
  
  
    private boolean createActivityFolder(Context context) {
        // exists-or-mkdirs makes repeated calls succeed once the folder is there; the result is
        // false only when it is missing and cannot be created.
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf24333");
        return (activityFolder.exists() || activityFolder.mkdirs());
    }
  
    // Copies the named asset into the given file; false when the copy fails
    private boolean createProviderFile(Context context, String fileName, File providerFile) {
        // Removing an earlier copy makes every run write a fresh file from the asset.
        if (providerFile.exists()) {
            providerFile.delete();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(fileName);
            os = new FileOutputStream(providerFile);
            int count;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which stops the loop; for a 2500-byte asset the
            // writes are 1024, 1024 and 452 bytes.
            while((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure; if opening the asset throws, os is still null, which
            // close tolerates.
            close(is);
            close(os);
        }
    }
  
    private void close(Closeable closeableStream) {
        // Guards the finally block, which may pass a stream that was never opened.
        if (closeableStream == null){
            return;
        }
        try {
            closeableStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
  
    /**
     * Carries no grant flag, so the reader query works on it as is; openUsingAdobe adds the flag
     * itself.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, "application/pdf");
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return openIntent;
    }
  
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, "application/pdf");
        // setFlags replaces any flags with the read grant alone, which lets the chosen viewer read
        // the content URI from private storage.
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return openIntent;
    }
  
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(uri);
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
            // ones an implicit startActivity can launch. The result is true when at least one
            // matches, and false for a null context.
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (resInfo != null && !resInfo.isEmpty());
        }
        return false;
    }
  
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context == null) {
            return;
        }
        if (uri == null) {
            return;
        }
        Intent pdfIntent = getBasePDFIntent(uri);
        // Pinning the package means startActivity throws ActivityNotFoundException when that app
        // is absent, which leads to the store dialog below.
        pdfIntent.setPackage("com.adobe.reader");
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            try {
                // Adobe Reader is missing: offer to open the device's app store
                final android.support.v7.app.AlertDialog.Builder adobeDialog = new android.support.v7.app.AlertDialog.Builder(context);
                adobeDialog.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public
                    void onClick(final DialogInterface dialog, int which) {
                        // Stores are tried in order: Amazon, then Samsung, then Play. Each call
                        // passes an app-store URI plus a web URL.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            String appName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context,appName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context,"market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public
                    void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                adobeDialog.create().show();
            } catch (ActivityNotFoundException _e) {
                // If building or showing the dialog throws ActivityNotFoundException, a short
                // toast is shown instead.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after both the launch and the dialog route, so the event is logged even when no
        // viewer opened.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }
  
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null) {
            return;
        }
        if (uri == null) {
            return;
        }
        Intent pdfIntent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            // A failed generic launch retries through the Adobe route, which also logs the event.
            openUsingAdobe(context, uri);
        }
    }
  
}
