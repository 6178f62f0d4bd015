/*
 * Opens a PDF shipped in the app's assets with an external viewer. runIntent reads the asset name
 * from a string resource, checks a private folder, copies the asset into the internal files
 * directory and wraps the copy in a FileProvider content URI. That URI goes to a default PDF
 * viewer when the package manager lists one. Otherwise it goes to one fixed reader package, which
 * offers a store download dialog when that package is absent. No fields are kept, so each call
 * repeats every step.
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

public class Pdf24362 {

    // Close a stream, ignoring errors on close
    private void close(Closeable closeable) {
        // Null is accepted so createProviderFile's finally block can close a stream that was never
        // opened because an earlier step threw.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Create the activity folder
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24362");
        // False only when the folder is missing and mkdirs fails, which stops runIntent before
        // copying. The copy itself is written to the files directory root, not into this folder,
        // so the folder only gates the copy.
        return folder.exists() || folder.mkdirs();
    }

    // Create provider file from app assets
    private boolean createProviderFile(Context context, String assetFilename, File providerFile) {
        // Each call rewrites the asset. The delete result is unchecked, and the FileOutputStream
        // below truncates an existing file anyway.
        if (providerFile.exists()) {
            providerFile.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        // Becomes true only once the loop reaches end of stream. Any IOException from opening,
        // creating or writing leaves it false, and runIntent then opens nothing.
        boolean result = false;
        try {
            in = context.getAssets().open(assetFilename);
            out = new FileOutputStream(providerFile);
            byte[] buffer = new byte[1024];
            int read;
            // Each pass writes exactly the count read, up to 1024 bytes, and -1 at end of stream
            // ends the loop. For example, a 2,500-byte asset might arrive as 1024, 1024 and 452
            // bytes, then -1.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return result;
    }

    // Get base PDF intent
    private Intent getBasePDFIntent(Uri pdf) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdf, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Get dataAndType PDF intent
    private Intent getDataAndTypePDFIntent(Uri pdf) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdf, "application/pdf");
        // setFlags replaces rather than adds, so the read grant is the only flag. That grant lets
        // the chosen viewer open the content URI served by the FileProvider.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one default-category activity accepts a PDF VIEW intent, so one installed
     * viewer is enough. A null context, null list or empty list gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdf) {
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            final Intent pdfIntent = getBasePDFIntent(pdf);
            final List<ResolveInfo> pdfApps = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (pdfApps != null && !pdfApps.isEmpty())
                return true;
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri pdf) {
        if (context != null || pdf != null) {
            final Intent pdfIntent = getBasePDFIntent(pdf);
            // Limiting the intent to one package makes a missing install throw
            // ActivityNotFoundException instead of showing a chooser.
            pdfIntent.setPackage("com.adobe.reader");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException noAdobe) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    // On yes, the first matching StoreLauncher check picks the store, and the last
                    // pair serves when neither matches. Each openStore call passes an app-store
                    // URI and a web fallback URL for the same package.
                    builder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (StoreLauncher.isAmazonStore()) StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            else if (StoreLauncher.isSamsungStore()) StoreLauncher.openStore(context,StoreLauncher.getSamsungStoreUri("com.adobe.reader"),"http://www.samsungapps.com/topApps/search.as?q=PDF");
                            else StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {dialog.cancel();}});
                    // The catch below covers only building and showing the dialog. Button clicks
                    // run after this method returns, outside this try.
                    builder.create().show();
                }
                catch (ActivityNotFoundException noMarket) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            //Event/Action tracker
            EventTracker.trackEvent("PDF", pdf.toString(), null);
        }
    }

    // Open PDF doc as data & type
    void openUsingGenericViewer(Context context, Uri pdf) {
        if (context != null || pdf != null) {
            // If no viewer resolves this implicit intent, the catch passes the same URI to
            // openUsingAdobe and its download dialog.
            final Intent pdfIntent = getDataAndTypePDFIntent(pdf);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // No view-capable app, try Adobe
                openUsingAdobe(context, pdf);
            }
        }
    }

    /**
     * Open the PDF document bundled for this activity
     *
     * @param context Context of the Activity displaying the dialog
     */
    public void runIntent(final Context context) {
        // Read the target doc name for this activity from the string
        // resources.  Don't allow opening it if the string is blank.
        final String targetDoc = context.getApplicationContext().getResources().getString(R.string.Pdf24362_pdf);
        // Only a zero-length value is rejected here; a value made of spaces still passes.
        if (!targetDoc.isEmpty()) {

            // Try to create the activity provider folder
            if (createActivityFolder(context)) {

                // Copy the provider file from the assets
                final File providerFile = new File(context.getFilesDir(), targetDoc);
                // The resource value names both the asset and its copy, so "guide.pdf" is read
                // from assets and written to filesDir/guide.pdf before a content URI is made for
                // it.
                if (createProviderFile(context, targetDoc, providerFile)) {

                    // Generate PDF URI
                    Uri mPdf = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", providerFile);

                    // Use a generic viewer if a PDF reader is installed, else Adobe Reader
                    if (isMoreThanOnePDFReaderInstalled(context, mPdf))
                        openUsingGenericViewer(context, mPdf);
                    else openUsingAdobe(context, mPdf);
                }
            }
        }
    }

}
