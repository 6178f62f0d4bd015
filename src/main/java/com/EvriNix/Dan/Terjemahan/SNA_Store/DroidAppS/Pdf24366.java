/*
 * Copies one PDF asset, named by a string resource, into the app's files directory and opens it in
 * an external viewer. runIntent runs the steps in order: it makes sure a subfolder exists, copies
 * the asset to a file, wraps that file in a FileProvider content URI, then asks the package
 * manager for PDF viewers. With a match, openUsingGenericViewer launches one and falls back to
 * openUsingAdobe if the launch throws ActivityNotFoundException. Without a match, openUsingAdobe
 * targets one fixed package and, if that package is absent, offers a dialog leading to a store
 * page. No state is kept between calls.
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

public class Pdf24366 {
    /**
     * True if the subfolder already exists or was just created; runIntent stops when this is
     * false.
     */
    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf24366");
        return (f.exists() || f.mkdirs());
    }

    /**
     * Logs rather than throws, so a failed close never changes the copy result; null means the
     * stream was never opened.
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
     * Returns true only when the whole asset was copied without an IOException. Failures are
     * logged and yield false, so nothing is opened. Any old copy is deleted first.
     */
    private boolean createProviderFile(Context context, String asset, File file) {
        if (file.exists()) {
            file.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(asset);
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; a 2500-byte asset is
            // written as 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success or failure, so both streams are closed either way.
            close(in);
            close(out);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    // True when at least one installed activity can view PDFs.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfURI) {
        boolean pdfReaderInstalled = false;
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(pdfURI);
            PackageManager pdfPM = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same set
            // startActivity would use; a null context yields false.
            List<ResolveInfo> pdfActivities = pdfPM.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            pdfReaderInstalled = ((pdfActivities != null) && (!pdfActivities.isEmpty()));
        }
        return pdfReaderInstalled;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces all flags with the read grant, so the viewer can read the FileProvider
        // URI.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Returns at once on a null argument; otherwise it always records the event at the end,
     * whether the viewer launched or the dialog appeared.
     */
    void openUsingAdobe(final Context context, final Uri pdfUri) {
        if ((context == null) || (pdfUri == null)) {
            return;
        }
        Intent intent = getBasePDFIntent(pdfUri);
        // With one package set, startActivity throws ActivityNotFoundException if that package is
        // absent, which leads to the dialog.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Adobe Reader is missing: offer to open its store page.
            try {
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
                dialog.setTitle("Adobe Reader")
                        .setMessage("Download Adobe Reader from appstore?").setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The store checks run in order and the first true one wins; each
                                // branch passes an app link and a web link to openStore.
                                if ( StoreLauncher.isAmazonStore() )
                                {
                                    String urlOfApp = "amzn://apps/android?p=com.adobe.reader";
                                    String websiteLink = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";

                                    StoreLauncher.openStore(context, urlOfApp, websiteLink);
                                }
                                else if ( StoreLauncher.isSamsungStore() )
                                {
                                    String appNameOrLink = "com.adobe.reader";
                                    // Only this branch converts the package name through
                                    // getSamsungStoreUri, and its web link is a search rather than
                                    // a listing.
                                    appNameOrLink = StoreLauncher.getSamsungStoreUri(appNameOrLink);
                                    String websiteLink = "http://www.samsungapps.com/topApps/search.as?q=PDF";

                                    StoreLauncher.openStore(context, appNameOrLink, websiteLink);
                                }
                                else
                                {
                                    String urlOfApp = "market://details?id=com.adobe.reader";
                                    String websiteLink = "https://play.google.com/store/apps/details?id=com.adobe.reader";

                                    StoreLauncher.openStore(context, urlOfApp, websiteLink);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.create().show();
            } catch (ActivityNotFoundException anfe2) {
                // Catches only failures while building or showing the dialog; the yes handler runs
                // later, outside this try.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        EventTracker.trackEvent("PDF", pdfUri.toString(), null);
    }

    /**
     * Sends a read-granting viewer intent; if no activity accepts it, openUsingAdobe takes over,
     * so the dialog path is reachable from here too.
     */
    void openUsingGenericViewer(Context context, Uri pdfUri) {
        if ((context == null) || (pdfUri == null)) {
            return;
        }
        Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException anfe) {
            openUsingAdobe(context, pdfUri);
        }
    }

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String pdfName = appContext.getResources().getString(R.string.Pdf24366_pdf);

        // An empty resource string ends the call with nothing copied or opened.
        if (!"".equals(pdfName)) {
            if (createActivityFolder(context)) {
                // The resource value serves as both the asset name and the file name in the files
                // directory root.
                File pdfFile = new File(context.getFilesDir(), pdfName);

                if (createProviderFile(context, pdfName, pdfFile)) {
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the files directory, or getUriForFile throws IllegalArgumentException,
                    // which is not caught here.
                    Uri pdfUri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", pdfFile);

                    // With no matching viewer, the fixed package is tried directly.
                    if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
                        openUsingGenericViewer(context, pdfUri);
                    } else {
                        openUsingAdobe(context, pdfUri);
                    }
                }
            }
        }
    }
}
