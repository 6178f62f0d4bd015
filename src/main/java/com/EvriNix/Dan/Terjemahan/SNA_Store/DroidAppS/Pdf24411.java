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

/**
 * Copies one bundled PDF asset into internal storage and opens it in a viewer through a
 * FileProvider content URI.
 */
public class Pdf24411 {

    /**
     * Null is allowed because a stream may never have opened. The IOException is swallowed so the
     * second close in a finally block still runs.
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
     * Generate the package activity directory.
     *
     * @return True if the directory exists or was created successfully.
     */
    private boolean createActivityFolder(final Context context) {
        File targetDirectory = new File(context.getFilesDir() + File.separator + "Pdf24411");
        return (targetDirectory.exists() || targetDirectory.mkdirs());
    }

    /**
     * Open a file from the asset directory and write it out to internal storage for the
     * File Provider to see.
     *
     * @param assetFile The name of the file from the asset directory
     * @param fileToCreate The file for the provider to read
     * @return True if the file was created
     */
    private boolean createProviderFile(final Context context, final String assetFile, final File fileToCreate) {
        // If File already exists, remove it first.
        if (fileToCreate.exists()) {
            // The result is ignored; FileOutputStream truncates an existing file anyway.
            fileToCreate.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetFile);
            out = new FileOutputStream(fileToCreate);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream. A 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            close(in);
            close(out);
        }
        // Reached when the asset is missing or a read or write fails; a partly written file may
        // remain.
        return false;
    }

    /**
     * Generate an intent built only from all the PDF specific contents.
     *
     * @param path The URI to the PDF
     * @return The Intent that was generated.
     */
    private Intent getBasePDFIntent(final Uri path) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Generate an intent built from the generic contents and flags.
     *
     * @param path The URI to the PDF
     * @return The Intent that was generated.
     */
    private Intent getDataAndTypePDFIntent(final Uri path) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path, "application/pdf");
        // setFlags replaces all flags. The grant lets the viewer read the content URI, which a
        // FileProvider only serves through such grants.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Determine if there is at least one application capable of showing PDFs.
     *
     * @param context The context used to resolve the intent.
     * @param path The URI to the PDF
     * @return True if a capable application is installed, otherwise false.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri path) {
        boolean rc = false;
        if (context != null) {
            Intent target = getBasePDFIntent(path);
            // MATCH_DEFAULT_ONLY keeps only activities that an implicit startActivity could reach.
            List<ResolveInfo> reslist = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            if (reslist != null && !reslist.isEmpty()) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Open the PDF using Adobe PDF viewer.
     *
     * @param context The context used to create the intent.
     * @param path The URI to the PDF
     */
    void openUsingAdobe(final Context context, final Uri path) {
        if ((context != null) || (path != null)) {
            final Intent adobe = getBasePDFIntent(path);
            // Limits resolution to this one package; if it is absent, ActivityNotFoundException
            // leads to the install prompt.
            adobe.setPackage("com.adobe.reader");
            adobe.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(adobe);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader");
                    builder.setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    if (StoreLauncher.isAmazonStore()) {
                                        final String amazon = "amzn://apps/android?p=com.adobe.reader";
                                        final String amazon_link = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                        StoreLauncher.openStore(context, amazon, amazon_link);
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        final String samsung = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        final String samsung_link = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                        StoreLauncher.openStore(context, samsung, samsung_link);
                                    } else {
                                        final String google = "market://details?id=com.adobe.reader";
                                        final String google_link = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                        StoreLauncher.openStore(context, google, google_link);
                                    }
                                }
                            });

                    builder.setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException toastError) {
                    Toast.makeText(context, R.string.market_not_installed,
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Runs whether the viewer launched or the prompt was shown.
            EventTracker.trackEvent("PDF", path.toString(), null);
        }
    }

    /**
     * Open the PDF using a generic PDF viewer.
     *
     * @param context The context used to create the intent.
     * @param path The URI to the PDF
     */
    void openUsingGenericViewer(final Context context, final Uri path) {
        if ((context != null) || (path != null)) {
            final Intent target = getDataAndTypePDFIntent(path);
            try {
                context.startActivity(target);
            } catch (ActivityNotFoundException e) {
                // Falls back to the package-targeted viewer and its install prompt.
                openUsingAdobe(context, path);
            }
        }
    }

    /**
     * Copy the PDF from the assets folder to the app's files directory
     * and open it in a PDF viewer.
     */
    public void runIntent(final Context context) {
        // This string names both the asset read and the file written into getFilesDir(); an empty
        // value does nothing.
        String Pdf24411_pdf = context.getApplicationContext().getResources().getString(R.string.Pdf24411_pdf);
        if (!Pdf24411_pdf.isEmpty()) {
            if (createActivityFolder(context)) {
                final File picture = new File(context.getFilesDir(), Pdf24411_pdf);
                if (createProviderFile(context, Pdf24411_pdf, picture)) {
                    // The authority must match the manifest's provider and the file must lie under
                    // one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    final Uri contentUri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", picture);
                    // With any resolvable viewer use the generic path; otherwise try the
                    // package-targeted viewer.
                    if (isMoreThanOnePDFReaderInstalled(context, contentUri)) {
                        openUsingGenericViewer(context, contentUri);
                    } else {
                        openUsingAdobe(context, contentUri);
                    }
                }
            }
        }
    }
}
