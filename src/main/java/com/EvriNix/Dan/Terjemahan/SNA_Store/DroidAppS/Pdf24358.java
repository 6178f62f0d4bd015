/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and opens
 * it in an external viewer through a FileProvider content URI. runIntent runs the steps in order:
 * it ensures a folder exists, rewrites the file, builds the URI, then queries for viewers. A match
 * goes to openUsingGenericViewer. No match, or a failed generic launch, goes to openUsingAdobe,
 * which targets one fixed package and otherwise offers an app-store dialog. The class has no
 * fields, so each call depends only on its arguments.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf24358 {
    /**
     * Carries no grant flag. It is the intent used to query for viewers, and the base to which
     * openUsingAdobe adds its own grant flag.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags leaves only the read grant, which the receiving viewer needs in order to open the
     * FileProvider URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true if the folder exists or mkdirs succeeds, and runIntent stops on false. The PDF
     * itself is written directly under getFilesDir, not inside this folder.
     */
    private boolean createActivityFolder(Context context) {
        String activityDirectoryName = context.getFilesDir() + File.separator + "Pdf24358";
        File folder = new File(activityDirectoryName);
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Returns true once the query finds at least one activity, so a single viewer is enough.
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which startActivity
     * requires. A null context gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        boolean isMoreThanOnePDFReaderInstalled = false;
        if (context != null) {
            Intent basePdfIntent = getBasePDFIntent(uri);
            List<ResolveInfo> pdfResolveList = context.getPackageManager().queryIntentActivities(basePdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (pdfResolveList != null && !pdfResolveList.isEmpty()) {
                isMoreThanOnePDFReaderInstalled = true;
            }
        }
        return isMoreThanOnePDFReaderInstalled;
    }

    /**
     * If the fixed package is absent, startActivity throws ActivityNotFoundException and a yes/no
     * dialog appears instead. The event is tracked after either branch.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            final Intent intent = getBasePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context); // Dialog
                    alert.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Checks StoreLauncher's store flags in order, so the first match wins,
                        // and passes openStore a store-scheme URI plus an http(s) address.
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // start the market activity...
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                String storepackage = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, storepackage, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alert.create().show();
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * An empty resource string skips everything. A failed folder or copy step returns silently, so
     * nothing opens and no message appears.
     */
    public void runIntent(Context context) {
        Context myContext = context.getApplicationContext();
        Resources appResources = myContext.getResources();
        String pdfAsset = appResources.getString(R.string.Pdf24358_pdf);
        if (!pdfAsset.isEmpty()) {
            if (!createActivityFolder(context))
                return;
            File pdfFile = new File(context.getFilesDir(), pdfAsset);
            if (!createProviderFile(context, pdfAsset, pdfFile))
                return;

            // The authority must match a provider declared in the manifest whose paths cover
            // getFilesDir, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", pdfFile);
            if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                openUsingGenericViewer(context, uri);
            } else {
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * No package is set, so the system picks or offers a viewer. Control reaches openUsingAdobe,
     * and its tracking call, only on ActivityNotFoundException.
     */
    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context != null || uri != null) {
            final Intent intent = getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * Deletes any earlier copy first, and returns false after logging an IOException. For example,
     * a 2500-byte asset read in full chunks is written as 1024, 1024 and 452 bytes; then read
     * returns -1 and the loop ends.
     */
    private boolean createProviderFile(Context context, String pdfAsset, File pdfFile) {
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(pdfAsset);
            outputStream = new FileOutputStream(pdfFile);

            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int length = 0;

            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both success and failure. A stream whose open threw is still null, and close
            // skips it.
            close(inputStream);
            close(outputStream);
        }
    }

    /**
     * Logs rather than rethrows, so a failing input close does not stop the output close.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
