/*
 * Copies one PDF from the app's assets into internal storage and opens it in an external viewer
 * through a FileProvider content URI. runIntent drives the path: resource name, folder check,
 * copy, URI, then viewer choice. When a PDF viewer activity resolves, the generic intent is sent.
 * Otherwise one fixed reader package is tried, and if it is missing the user is offered a store
 * page for it.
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

public class Pdf24371 {

    /**
     * The string resource names both the asset and the output file, so "guide.pdf" is copied to
     * filesDir/guide.pdf. Each failed step returns without telling the user.
     */
    public void runIntent(Context context) {
        String file = context.getApplicationContext().getResources().getString(R.string.Pdf24371_pdf);

        // Only the folder check's result matters here; the copy below is written to the files
        // directory itself.
        if ("".equals(file) || !createActivityFolder(context)) {
            return;
        }

        File pdfFile = new File(context.getFilesDir(), file);
        if (!createProviderFile(context, file, pdfFile)) {
            return;
        }

        // The authority must match a declared FileProvider whose paths cover the files directory,
        // or getUriForFile throws IllegalArgumentException.
        Uri fromFile = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", pdfFile);
        // The check is true as soon as one matching activity exists, so the fixed reader is tried
        // directly only when none is found.
        if (isMoreThanOnePDFReaderInstalled(context, fromFile)) {
            openUsingGenericViewer(context, fromFile);
        } else {
            openUsingAdobe(context, fromFile);
        }
    }

    /**
     * Null means the stream never opened. A failing close is only logged, so the second stream
     * still gets closed.
     */
    private void close(Closeable activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        File directory = new File(context.getFilesDir() + File.separator + "Pdf24371");
        return directory.exists() || directory.mkdirs();
    }

    // Copies the bundled asset into the given file, replacing any earlier copy.
    private boolean createProviderFile(Context context, String file, File destination) {
        // The delete result is unchecked, and FileOutputStream truncates a leftover file anyway.
        if (destination.exists()) {
            destination.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(file);
            outputStream = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int read;

            // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset could go out as
            // 1024, 1024 and 452 bytes.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            // A missing asset or a write error throws IOException, which is logged and returned as
            // false so runIntent stops.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(inputStream);
            close(outputStream);
        }

    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(uri, "application/pdf");
        i.addCategory("android.intent.category.DEFAULT");
        return i;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags with the read grant the viewer needs to open the content
        // URI.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addCategory("android.intent.category.DEFAULT");
        return i;
    }

    /**
     * A null context yields false, which sends runIntent down the fixed-reader path.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        Intent pdfIntent = getBasePDFIntent(uri);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(pdfIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return list != null && !list.isEmpty();
    }

    /**
     * The tracking call at the end runs on every path past the null check: launched, dialog shown
     * or toast.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }

        Intent adobeIntent = getBasePDFIntent(uri);
        adobeIntent.setPackage("com.adobe.reader");
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Throws ActivityNotFoundException when that package is absent, which leads to the
            // install prompt.
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException anfe) {

            try {

                // Offers to install Adobe Reader from the store available on this device.
                android.support.v7.app.AlertDialog.Builder alert_adobe_app_not_found = new android.support.v7.app.AlertDialog.Builder(context);

                alert_adobe_app_not_found.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The store checks run in this order on the positive tap, and the first
                        // match picks the two addresses passed to openStore.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            String host = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context, host, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // This try covers building and showing the dialog; the button handlers run later,
                // on the click.
                alert_adobe_app_not_found.create().show();
            } catch (ActivityNotFoundException storeError) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        EventTracker.trackEvent("PDF", uri.toString(), null);

    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no viewer resolves after all, the fixed-reader path takes over, prompt and
            // tracking included.
            openUsingAdobe(context, uri);
        }
    }
}
