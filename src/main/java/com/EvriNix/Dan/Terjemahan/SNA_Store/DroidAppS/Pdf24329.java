/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer. runIntent drives the path: it reads the asset name from a string resource, ensures a
 * folder exists, copies the asset, converts the copy to a FileProvider content URI, and picks a
 * viewer. With at least one default PDF activity installed it uses openUsingGenericViewer, which
 * falls back to openUsingAdobe; otherwise it calls openUsingAdobe directly. No fields are kept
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
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf24329 {
    /**
     * Returns true when the Pdf24329 folder under the files directory already exists or mkdirs
     * creates it; runIntent stops early on false.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24329");
        return folder.exists() || folder.mkdirs();
    }

    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        boolean installed = false;
        if(context != null) {
            Intent intent = this.getBasePDFIntent(uri);
            // True when at least one activity matches;
            // a null context gives false.
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(activities != null && !activities.isEmpty()) {
                installed = true;
            }
        }

        return installed;
    }

    /**
     * Targets one hard-coded reader package; when that package has no matching activity, it offers
     * a dialog whose positive button opens a store listing instead.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if(context != null || uri != null) {
            Intent intent = this.getBasePDFIntent(uri);
            // setPackage limits resolution to that single package, so startActivity throws
            // ActivityNotFoundException when it is absent rather than showing a chooser.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    dialogBuilder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if(StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if(StoreLauncher.isSamsungStore()) {
                                String storeLink = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, storeLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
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
                    dialogBuilder.create().show();
                } catch (ActivityNotFoundException storeError) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            // Runs after either outcome, so the event is recorded even when the dialog was shown;
            // uri must be non-null here or toString throws.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * Hands off to openUsingAdobe only when no activity takes the intent, and openUsingAdobe never
     * calls back here, so the two cannot loop.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if(context != null || uri != null) {
            Intent intent = this.getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                this.openUsingAdobe(context, uri);
            }

        }
    }

    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf24329_pdf);
        // An empty resource value means no PDF is configured for this class, so nothing is copied
        // or opened.
        if(!"".equals(fileName)) {
            if(this.createActivityFolder(context)) {
                File file = new File(context.getFilesDir(), fileName);
                // The copy lands directly in the files directory under the asset's own name, and a
                // failed copy ends the run before any URI is built.
                if(this.createProviderFile(context, fileName, file)) {
                    // The authority must match a FileProvider declared for the app and the file
                    // must sit under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);
                    if(this.isMoreThanOnePDFReaderInstalled(context, uri)) {
                        this.openUsingGenericViewer(context, uri);
                    } else {
                        this.openUsingAdobe(context, uri);
                    }
                }
            }

        }
    }

    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String assetName, File file) {
        // Removing an older copy first means each run writes the current asset content from
        // scratch.
        if(file.exists()) {
            file.delete();
        }

        InputStream input = null;
        OutputStream output = null;

        try {
            input = context.getAssets().open(assetName);
            output = new FileOutputStream(file);
            // Copies in 1024-byte chunks: a 3000-byte asset gives reads of 1024, 1024 and 952,
            // then -1 ends the loop with true.
            byte[] buffer = new byte[1024];

            while(true) {
                int read = input.read(buffer);
                if(read <= 0) {
                    return true;
                }

                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A missing asset or a write error yields false, and the finally block still closes
            // whichever streams were opened.
            e.printStackTrace();
            return false;
        } finally {
            // close skips nulls, so if getAssets().open throws, output is still null and both
            // calls are harmless.
            this.close(input);
            this.close(output);
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/pdf");
        // Lets the chosen viewer read the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

    /**
     * Logs rather than rethrows an IOException, so cleanup in a finally block cannot replace the
     * caller's return value.
     */
    private void close(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
