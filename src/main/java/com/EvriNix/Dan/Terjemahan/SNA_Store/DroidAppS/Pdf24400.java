/*
 * Copies a bundled PDF asset, whose name comes from the string resource Pdf24400_pdf, into the
 * app's private files directory and opens it in an outside viewer. runIntent reads the name, makes
 * sure a folder exists, copies the asset, turns the copy into a FileProvider content URI and then
 * queries for PDF viewers. When any viewer is listed it sends a generic view intent, falling back
 * to the com.adobe.reader path; otherwise it targets that package directly. A missing package
 * leads to a dialog whose yes button goes through StoreLauncher. Nothing is stored in fields;
 * results move between steps only as arguments.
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

public class Pdf24400 {

    /**
     * Closes a stream and logs any IOException, so a failing close inside a finally block does not
     * replace the caller's return value.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the Pdf24400 folder already exists or mkdirs succeeds; a false result
     * stops runIntent before any copy.
     */
    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf24400");
        if (!f.exists()) return f.mkdirs();
        return true;
    }

    // Copies the named asset into targetFile, replacing any previous copy.
    private boolean createProviderFile(Context context, String resourceName, File targetFile) {
        if (targetFile.exists()) targetFile.delete();
        InputStream in;
        OutputStream out = null;
        try  {
            in = context.getAssets().open(resourceName);
            try {
                out = new FileOutputStream(targetFile);
                int read = 0;
                // The loop copies 1024 bytes at a time until read returns 0 or -1; for example, a
                // 3000-byte asset is written as 1024, 1024 and then 952 bytes.
                byte[] bytes = new byte[1024];
                while ((read = in.read(bytes)) > 0) out.write(bytes, 0, read);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // These closes run even after the return above; out may still be null if opening
                // the target file failed, which close ignores.
                close(in);
                close(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Query-only base intent with no grant flag; the package-targeted launch reuses it and adds
     * the read grant with addFlags.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags overwrites the flag set with the read grant alone, letting the receiving viewer
        // open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri fileUri) {
        boolean multiplePdfReader = false;
        if (null != context) {
            Intent i = getBasePDFIntent(fileUri);
            // MATCH_DEFAULT_ONLY limits the list to activities with CATEGORY_DEFAULT, matching
            // what an implicit launch can resolve.
            List<ResolveInfo> intentList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            // One entry is enough to return true, so a single viewer also takes the generic path;
            // a null context returns false.
            if (intentList != null && !intentList.isEmpty()) multiplePdfReader = true;
        }
        return multiplePdfReader;
    }

    void openUsingAdobe(Context context, Uri fileUri) {
        if (null != context || null != fileUri) {
            Intent adobeIntent = getBasePDFIntent(fileUri);
            // With the package fixed to com.adobe.reader, a missing install makes startActivity
            // throw ActivityNotFoundException.
            adobeIntent.setPackage("com.adobe.reader");
            adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(adobeIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    // The positive button sends the user to the device's app store to install Adobe Reader.
                    builder.setTitle("Adobe Reader")
                            .setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {@Override public final void onClick (final DialogInterface dialog, final int which) { if (StoreLauncher.isAmazonStore()) StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader"); else if (StoreLauncher.isSamsungStore()) StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF"); else StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader"); } })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {@Override public final void onClick (final DialogInterface dialog, final int which) { dialog.cancel(); }});
                    builder.create().show();
                } catch (ActivityNotFoundException e) {
                    // Used when the dialog itself raises ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // The event is sent whether the launch worked, the dialog appeared or the toast was
            // shown.
            EventTracker.trackEvent("PDF", fileUri.toString(), null);
        }
    }

    void openUsingGenericViewer(Context context, Uri fileUri) {
        if (null != context || null != fileUri) {
            Intent genericIntent = getDataAndTypePDFIntent(fileUri);
            try {
                context.startActivity(genericIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                // If no activity accepts the generic intent, the package-targeted path and its
                // install dialog take over.
                openUsingAdobe(context, fileUri);
            }
        }
    }

    public void runIntent(Context context) {
        // This one name is both the asset path read from assets and the file name written at the
        // root of getFilesDir.
        String resourcename = context.getApplicationContext().getResources().getString(R.string.Pdf24400_pdf);
        if(!resourcename.isEmpty()) {
            if (createActivityFolder(context)) {
                File targetFile = new File(context.getFilesDir(), resourcename);
                if (createProviderFile(context, resourcename, targetFile)) {
                    // The authority must match a FileProvider declared for the app and the file
                    // must lie under one of its paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", targetFile);
                    boolean multiplePdfReader = isMoreThanOnePDFReaderInstalled(context, fileUri);
                    if (multiplePdfReader) openUsingGenericViewer(context, fileUri);
                    else openUsingAdobe(context, fileUri);
                }
            }
        }
    }

}
