/*
 * Copies a PDF bundled in the app's assets into internal storage and hands it to a PDF viewer
 * through a FileProvider content URI; the asset name comes from the string resource
 * R.string.Pdf24383_pdf. runIntent drives the sequence: make sure the Pdf24383 folder exists, copy
 * the asset, build the URI, then ask the package manager for matching viewers. When any viewer
 * resolves, a generic view intent with read permission is started. Otherwise, or if that start
 * fails, a fixed reader package is targeted, and if it is absent a dialog offers to open its store
 * page. No state is kept between calls, and each step builds its own intent.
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

public class Pdf24383 {

    /**
     * Close helper for the finally block that accepts null. A stream that was never opened is
     * skipped, and a close error is only printed, never thrown, so the second stream still gets
     * closed.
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
     * Makes sure a folder named Pdf24383 exists under the app's internal files directory. Returns
     * true if it already exists or mkdirs succeeds, and false only when creation fails, which
     * stops runIntent.
     */
    private boolean createActivityFolder(Context context) {
        boolean success = true;
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24383");
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        return success;
    }

    // Copies the bundled asset into the given file, replacing any earlier copy.
    private boolean createProviderFile(Context context, String srcFilename, File tmpFile) {
        // The delete result is ignored; the FileOutputStream below truncates an existing file in
        // any case.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        boolean success = true;
        InputStream is = null;
        OutputStream os = null;
        // Any IOException from opening the asset, creating the file, reading or writing becomes a
        // false result, and any bytes already written stay in tmpFile.
        try {
            is = context.getAssets().open(srcFilename);
            os = new FileOutputStream(tmpFile);
            // Copies in 1024-byte chunks; read returns -1 at end of stream, which the > 0 test
            // treats as the end. Example: a 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            byte[] dataBuffer = new byte[1024];
            int bytesCount;
            while ((bytesCount = is.read(dataBuffer)) > 0) {
                os.write(dataBuffer, 0, bytesCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            // Both streams are closed whether or not the copy succeeded; is is still null if
            // opening the asset failed.
            close(is);
            close(os);
        }
        return success;
    }

    /**
     * View intent with no permission flags, used both to query resolvers and as the base for the
     * fixed-package launch, which adds its own grant flag.
     */
    private Intent getBasePDFIntent(Uri path) {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Same as the base intent, but setFlags replaces all flags with the read grant so the
     * receiving viewer can read the FileProvider content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Returns true when at least one activity matches the base PDF view intent with
     * CATEGORY_DEFAULT, so one installed viewer is enough. Returns false for a null context or a
     * null or empty result.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        boolean resolves = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            resolves = (list != null && !list.isEmpty());
        }
        return resolves;
    }

    /**
     * Targets the fixed reader package with read permission; if no such activity exists, a yes/no
     * dialog is built instead. Execution continues to the tracking call on both paths.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getBasePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException targetShouldBeAdobe) {
                // Adobe Reader is missing: offer to open a store page for it
                try {
                    final String uri2 = "Adobe Reader";
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(context);
                    adb.setTitle(uri2).setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // The first StoreLauncher check that passes picks the pair of URIs,
                            // and the last branch is the default when neither passes; each branch
                            // hands an app-scheme URI and a web URI to openStore.
                            if (StoreLauncher.isAmazonStore()) {
                                final String amazonUri = "amzn://apps/android?p=" + "com.adobe.reader";
                                final String amazonWebUri = "http://www.amazon.com/gp/mas/dl/android?p="+ "com.adobe.reader";
                                StoreLauncher.openStore(context, amazonUri, amazonWebUri);
                            } else if (StoreLauncher.isSamsungStore()) {
                                final String samsungId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                // In this branch the web URI is a PDF search query rather than a
                                // page for the package.
                                final String samsungUri = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                StoreLauncher.openStore(context, samsungId, samsungUri);
                            } else {
                                final String marketUri = "market://details?id="+ "com.adobe.reader";
                                final String marketWebUri = "https://play.google.com/store/apps/details?id="+ "com.adobe.reader";
                                StoreLauncher.openStore(context, marketUri, marketWebUri);
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Dismisses the dialog without opening any store.
                            dialog.cancel();
                        }
                    });
                    adb.create().show();
                } catch (ActivityNotFoundException cantOpenDialog) {
                    // Shows the market_not_installed message briefly if building or showing the
                    // dialog throws ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after either the launch or the dialog, so it fires for every attempt rather
            // than only for a successful open.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * Starts any PDF viewer with read permission; if none accepts, falls back to openUsingAdobe,
     * which tries the fixed package and then the store dialog.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException noPdfReader) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        // The asset name comes from a string resource; an empty value means no PDF is set and
        // nothing happens.
        String providerFilename = context.getApplicationContext().getResources().getString(R.string.Pdf24383_pdf);
        if (!providerFilename.isEmpty()) {
            if(createActivityFolder(context)) {
                // The copy sits directly in getFilesDir under the asset's name, not inside the
                // Pdf24383 folder made above.
                File tmpFile = new File(context.getFilesDir(), providerFilename);
                if (createProviderFile(context, providerFilename, tmpFile)) {
                    // Must match a FileProvider authority declared for the app whose paths cover
                    // getFilesDir, or getUriForFile throws IllegalArgumentException.
                    String providerAuthority = "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS";
                    Uri fileUri = FileProvider.getUriForFile(context, providerAuthority, tmpFile);
                    // Takes the generic viewer path when any viewer resolves; otherwise goes
                    // straight to the fixed package and its store dialog.
                    if (isMoreThanOnePDFReaderInstalled(context, fileUri)) {
                        openUsingGenericViewer(context, fileUri);
                    } else {
                        openUsingAdobe(context, fileUri);
                    }
                }
            }
        }
    }
}
