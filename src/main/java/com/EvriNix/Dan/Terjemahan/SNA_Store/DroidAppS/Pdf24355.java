/*
 * Copies a PDF bundled in the assets into internal storage, exposes the copy through a
 * FileProvider content URI and asks another app to display it. runIntent drives the path: asset
 * name from a string resource, folder check, copy, URI, then a launch choice based on a
 * PackageManager query. One helper builds the view intent for the query and for both launches. A
 * missing targeted viewer leads to a store-offer dialog through StoreLauncher.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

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

public class Pdf24355 {

    /**
     * Returns true if the class-named folder under getFilesDir() exists or mkdirs creates it;
     * false stops runIntent before any copy.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf24355");
        return (activityFolder.exists() || activityFolder.mkdirs());
    }

    /**
     * Replaces any earlier copy of newFile with the asset's bytes; returns false on any
     * IOException, such as a missing asset.
     */
    private boolean createProviderFile(Context context, String pdfFileName, File newFile) {
        if (newFile.exists())
            newFile.delete();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(pdfFileName);
            outputStream = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; a 2500-byte asset, for example, is written as
            // 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(inputStream);
            close(outputStream);
        }
    }

    /**
     * Accepts null because either open may throw before its stream is assigned, and swallows
     * IOException so a failed close cannot replace the copy result.
     */
    private void close(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the reader query and both launches, so what the query counts is what gets started.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = getBasePDFIntent(uri);
        // The read grant lets the receiving app open the content URI although the file sits in
        // this app's private storage.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Returns true when at least one activity accepting CATEGORY_DEFAULT resolves the base intent;
     * false for a null context or an empty result.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri) {
        boolean moreThanOne = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> pdfReaderActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            moreThanOne = (pdfReaderActivities != null && !pdfReaderActivities.isEmpty());
        }
        return moreThanOne;
    }

    /**
     * setPackage limits the launch to one app; if it is absent, ActivityNotFoundException leads to
     * a yes/no store dialog.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getBasePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                try {
                    // Adobe Reader is missing: offer to open it in the device's app store
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setTitle("Adobe Reader")
                            .setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    // The first true store check wins, with the last branch as the
                                    // default; each openStore call gets a store URI first and a
                                    // web URL second.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String storeName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, storeName,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }

                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create().show();
                } catch (android.content.ActivityNotFoundException anfe2) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Logged after either outcome, whether the viewer, the dialog or the toast was shown.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * No package is named, so any matching viewer can open the URI; with none, the
     * package-targeted path and its store dialog follow.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(final Context context) {
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf24355_pdf);
        if (!"".equals(pdfFileName) && createActivityFolder(context)) {
            File newFile = new File(context.getFilesDir(), pdfFileName);
            if (createProviderFile(context, pdfFileName, newFile)) {
                // The authority must belong to a FileProvider declared for the app, and newFile
                // must lie inside its configured paths or getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", newFile);
                if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
