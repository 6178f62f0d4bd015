/*
 * Opens a PDF shipped in the app's assets in an external viewer. runIntent reads the asset name
 * from a string resource, ensures a Pdf24316 folder exists under the files directory, copies the
 * asset into the files directory, wraps the copy in a FileProvider content URI and launches an
 * ACTION_VIEW intent for application/pdf. If no activity matches, or that launch fails,
 * openUsingAdobe tries one fixed reader package. If that package is also missing, it shows a
 * dialog leading to an app store.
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

public class Pdf24316 {
    /**
     * True when the folder already exists or mkdirs creates it; false makes runIntent stop before
     * copying anything.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24316");
        return folder.exists() || folder.mkdirs();
    }

    // Copies the named asset into the given file, replacing any existing one.
    private boolean createProviderFile(Context context, String fileName, File folder) {
        // Removing an existing file first means each copy starts from an empty file.
        if (folder.exists()) {
            folder.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(folder);
            // Copies in 1024-byte chunks until read returns -1 at end of stream: a 2500-byte asset
            // is written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // A missing asset or a write error returns false, so runIntent opens nothing; the
            // finally block still closes whatever was opened.
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return true;
    }

    /**
     * Closes a possibly null stream and only logs a close failure, so cleanup in finally never
     * changes the caller's result.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent result = new Intent(Intent.ACTION_VIEW);
        result.setDataAndType(uri, "application/pdf");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION to the base PDF intent so the handling app may read the
     * FileProvider URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent result = new Intent(Intent.ACTION_VIEW);
        result.setDataAndType(uri, "application/pdf");
        result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

    /**
     * True when at least one activity resolves the base PDF intent. MATCH_DEFAULT_ONLY keeps only
     * activities accepting CATEGORY_DEFAULT, as startActivity requires for implicit intents. A
     * null context or list gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> readers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (readers != null) {
                return !readers.isEmpty();
            }
        }
        return false;
    }

    /**
     * Launches the view intent, restricted by setPackage to one reader package and carrying a read
     * grant. If that package has no matching activity, startActivity throws and a yes/no dialog
     * offers its store page.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getBasePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException pm) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String packageId = "com.adobe.reader";
                                    // Each store branch passes an app-scheme link and a web link
                                    // to StoreLauncher.openStore.
                                    if (StoreLauncher.isAmazonStore()) {
                                        String amazonLink = "amzn://apps/android?p=".concat(packageId);
                                        String webLink = "http://www.amazon.com/gp/mas/dl/android?p=".concat(packageId);
                                        StoreLauncher.openStore(context, amazonLink, webLink);
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungLink = StoreLauncher.getSamsungStoreUri(packageId);
                                        String webLink = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                        StoreLauncher.openStore(context, samsungLink, webLink);
                                    } else { // default link --> Google Play Store
                                        String googlePlayLink = "market://details?id=".concat(packageId);
                                        String webLink = "https://play.google.com/store/apps/details?id=".concat(packageId);
                                        StoreLauncher.openStore(context, googlePlayLink, webLink);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException anfe) {
                    // Shown when ActivityNotFoundException escapes building or showing the dialog.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Recorded after either the direct launch or the dialog path, labelled with the URI
            // string.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * Lets the system pick any app for the granted intent; if none resolves, it falls back to
     * openUsingAdobe with the same URI.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException pm) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf24316_pdf);
        // An empty resource value means nothing is copied or opened.
        if (!"".equals(fileName)) {
            if(createActivityFolder(context)) {
                // The copy sits directly under getFilesDir with the asset's own name, e.g. a value
                // of guide.pdf gives filesDir/guide.pdf.
                File folder = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, folder)) {
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover this file, or getUriForFile throws IllegalArgumentException.
                    Uri pdfFileUri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", folder);
                    // When a reader resolves, the generic path is tried first; otherwise the fixed
                    // package is tried directly.
                    if (isMoreThanOnePDFReaderInstalled(context, pdfFileUri)) {
                        openUsingGenericViewer(context, pdfFileUri);
                    } else {
                        openUsingAdobe(context, pdfFileUri);
                    }
                }
            }
        }
    }
}
