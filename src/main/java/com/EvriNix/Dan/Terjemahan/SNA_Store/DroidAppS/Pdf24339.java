/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in an
 * external viewer through a FileProvider content URI. runIntent runs the steps in order: name
 * check, folder check, asset copy, URI build, then a package-manager query for PDF viewers. A
 * match leads to openUsingGenericViewer, which falls back to openUsingAdobe when starting the
 * activity fails; no match goes straight to openUsingAdobe, which targets one fixed reader package
 * and shows a store dialog if it is not installed. No fields are kept, so nothing carries over
 * between calls.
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

public class Pdf24339 {
    /**
     * Swallows and logs an IOException so a failing close in the finally block cannot replace the
     * copy result; null is ignored because a stream may never have been opened.
     */
    private void close(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean createActivityFolder(Context context) {
        // The path joins filesDir, a separator and the class name; only the boolean result matters
        // to runIntent.
        File file = new File(new StringBuilder(String.valueOf(context.getFilesDir())).append(File.separator).append("Pdf24339").toString());
        // An existing folder is success; a failed mkdirs returns false and runIntent skips the
        // copy.
        if (file.exists()) {
            return true;
        }
        return file.mkdirs();
    }

    // Copies the named asset into destinationFile; returns false on any I/O error.
    private boolean createProviderFile(Context context, String fileName, File destinationFile) {
        boolean success = false;
        // Any earlier copy is deleted so the asset is written fresh; delete's result is ignored.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                // read gives -1 at end of stream; for a 3000-byte asset the reads are 1024, 1024
                // and 952, then -1.
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            // Set only once the loop finishes; any exception from open, read or write keeps it
            // false.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on success and on failure; either can be null if opening
            // failed.
            close(in);
            close(out);
        }
        return success;
    }

    /**
     * Shared by the viewer query and the fixed-package launch; it adds no grant flag.
     */
    private Intent getBasePDFIntent(Uri data) {
        Intent target = new Intent("android.intent.action.VIEW");
        target.setDataAndType(data, "application/pdf");
        target.addCategory("android.intent.category.DEFAULT");
        return target;
    }

    private Intent getDataAndTypePDFIntent(Uri data) {
        Intent target = new Intent("android.intent.action.VIEW");
        target.setDataAndType(data, "application/pdf");
        // The read grant lets the viewer read the content URI.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory("android.intent.category.DEFAULT");
        return target;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities accepting the DEFAULT category; a null
     * context returns false and leads runIntent to openUsingAdobe.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri fileUri) {
        boolean result = false;
        if (context != null) {
            // True when at least one matching activity exists.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(getBasePDFIntent(fileUri), PackageManager.MATCH_DEFAULT_ONLY);
            if (!(list == null || list.isEmpty())) {
                result = true;
            }
        }
        return result;
    }

    void openUsingAdobe(final Context context, Uri data) {
        if (context != null || data != null) {
            Intent intent = getBasePDFIntent(data);
            intent.setPackage("com.adobe.reader");
            // addFlags keeps the package and adds the read grant, letting the target package open
            // the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If the fixed package is missing a yes/no dialog appears; an
                // ActivityNotFoundException while building or showing it turns into a short toast.
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The store link is chosen by StoreLauncher checks in order, first
                            // store, then second, else the default market URI; a web URL is passed
                            // as well.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.create().show();
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Reached after the launch or the dialog alike, so the event is logged even when no
            // reader was started.
            EventTracker.trackEvent("PDF", data.toString(), null);
        }
    }

    void openUsingGenericViewer(Context context, Uri data) {
        if (context != null || data != null) {
            Intent intent = getDataAndTypePDFIntent(data);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When nothing accepts the generic intent, the fixed-package path gets the same
                // URI.
                openUsingAdobe(context, data);
            }
        }
    }

    public void runIntent(Context context) {
        // Read via the application context; an empty name ends the flow before any file is
        // touched.
        String pdfasset = context.getApplicationContext().getResources().getString(R.string.Pdf24339_pdf);
        // The && short-circuits, so no folder is made for an empty name.
        if (!"".equals(pdfasset) && createActivityFolder(context)) {
            File destObj = new File(context.getFilesDir(), pdfasset);
            if (createProviderFile(context, pdfasset, destObj)) {
                // The authority has to match a FileProvider declared for the app and destObj has
                // to sit under one of its paths, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", destObj);
                // One or more PDF viewers found selects the generic intent; none found selects the
                // fixed reader path and its store dialog.
                if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
