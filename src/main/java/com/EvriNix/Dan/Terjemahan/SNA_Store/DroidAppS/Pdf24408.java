/*
 * Copies a PDF bundled in the app's assets into internal storage and hands it to another app
 * through a FileProvider content URI. runIntent reads the asset name from a string resource,
 * checks a Pdf24408 folder, rewrites the copy with createProviderFile, then asks the package
 * manager whether any activity views PDFs. If one does, openUsingGenericViewer sends a plain view
 * intent; otherwise openUsingAdobe targets one fixed reader package and, failing that, offers a
 * store dialog. No state is kept, so each call repeats the copy.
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

public class Pdf24408 {

    public void runIntent(Context context) {
        // The string is the asset's file name; the same name opens the asset and names the copy in
        // getFilesDir(), and an empty value stops runIntent before any file work.
        String PDFFile24408 = context.getApplicationContext().getResources().getString(R.string.Pdf24408_pdf);
        if (!PDFFile24408.equals("") && createActivityFolder(context)) {
            File newPDFFile;
            // The copy sits directly in the files directory, so the FileProvider paths for the
            // authority below must cover it or getUriForFile throws IllegalArgumentException.
            newPDFFile = new File(context.getFilesDir(), PDFFile24408);
            if (createProviderFile(context, PDFFile24408, newPDFFile)) {
                Uri path = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", newPDFFile);
                // The check passes with even one matching activity, so a single installed viewer
                // already takes the generic path.
                if (isMoreThanOnePDFReaderInstalled(context, path)) {
                    openUsingGenericViewer(context, path);
                } else {
                    openUsingAdobe(context, path);
                }
            }
        }
    }

    /**
     * Ignores null so the finally block can close a stream that was never opened, and logs close
     * errors instead of letting them replace the copy's result.
     */
    private void close(Closeable obj) {
        if (obj == null) return;
        try {
            obj.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf24408");
        return f.exists() || f.mkdirs();
    }

    // Copies the bundled asset into the given file, replacing any older copy.
    private boolean createProviderFile(Context context, String filename, File newPDFFile) {
        if (newPDFFile.exists()) {
            newPDFFile.delete();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(filename);
            os = new FileOutputStream(newPDFFile);

            // offset stays 0, so each read refills the buffer from its start and each write sends
            // exactly the bytes just read.
            int offset = 0;
            int readBytes = 0;
            byte[] mBuffer = new byte[1024];
            // read returns -1 at end of stream, ending the loop. For example, a 2500-byte asset
            // may arrive as 1024, 1024 and 452 bytes, giving three writes.
            while ((readBytes = is.read(mBuffer, offset, mBuffer.length)) > 0) {
                os.write(mBuffer, offset, readBytes);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(is);
            close(os);
        }
    }

    private Intent getBasePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * setFlags replaces all flags with the read grant, letting the receiving viewer read the
     * content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    // True when at least one activity can view the PDF.
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(path);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (apps != null && !apps.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * If the launch still finds no activity, control falls back to openUsingAdobe, so one call can
     * end in the store dialog.
     */
    void openUsingGenericViewer(Context context, Uri path) {
        if (context != null || path != null) {
            Intent intent = getDataAndTypePDFIntent(path);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, path);
            }
        }
    }

    void openUsingAdobe(final Context context, Uri path) {
        if (context != null || path != null) {
            Intent intent = getBasePDFIntent(path);
            // setPackage limits resolution to that one app, so startActivity throws
            // ActivityNotFoundException when it is absent.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    // The store is picked by checking the two StoreLauncher flags
                                    // in order, defaulting to the market URI; each branch gives
                                    // openStore an app URI and a web URL.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungID = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungID, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException marketException) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Records the URI after whichever outcome above occurred; the generic viewer path
            // reaches it only through its fallback.
            EventTracker.trackEvent("PDF", path.toString(), null);
        }
    }
}
