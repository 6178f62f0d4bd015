/*
 * Copies the PDF asset named by the string resource Pdf24379_pdf into internal storage and asks
 * another app to display it. runIntent drives the sequence: it checks the name is non-empty,
 * ensures a Pdf24379 folder exists, copies the asset with createProviderFile, wraps the copy in a
 * FileProvider content URI, and then queries for PDF viewers. A matching viewer is launched with a
 * read grant; when none matches, or that launch fails, openUsingAdobe targets Adobe Reader and
 * offers a store download if it is absent. The class keeps no state, so every runIntent call
 * repeats the whole copy.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf24379
{
    /**
     * Skips null so the finally block in createProviderFile also works when opening failed before
     * a stream was assigned; a failed close is only printed.
     */
    private void close(Closeable closeable)
    {
        if (closeable == null)
            return;

        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns true if the Pdf24379 subfolder of the files directory exists or mkdirs creates it,
     * and runIntent copies nothing when it is false. The PDF itself is written to the files
     * directory, not into this folder.
     */
    private boolean createActivityFolder(Context context)
    {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf24379");
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Returns true only when every read and write succeeded; any IOException, including a missing
     * asset at open, is printed and turns into false.
     */
    private boolean createProviderFile(Context context, String pdfFile, File destinationFile)
    {
        // Removes a copy from an earlier run so the file is rewritten from the asset.
        if (destinationFile.exists())
            destinationFile.delete();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            inputStream = context.getAssets().open(pdfFile);
            outputStream = new FileOutputStream(destinationFile);

            byte[] b = new byte[1024];
            int noOfBytes;

            // read returns -1 at end of stream, so a 2500-byte asset is copied as 1024, 1024 and
            // 452 bytes before the loop stops.
            while ((noOfBytes = inputStream.read(b)) > 0)
                outputStream.write(b, 0, noOfBytes);

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();

            return false;
        }
        finally
        {
            close(inputStream);
            close(outputStream);
        }
    }

    //Create Pdf Intent
    private Intent getBasePDFIntent(Uri pdfUri)
    {
        // Carries no permission flag; it serves as the query intent for the reader check and as
        // the base of the Adobe launch, which adds the grant itself.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    //Create Pdf Intent
    private Intent getDataAndTypePDFIntent(Uri pdfUri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces any earlier flags with the read grant, so the viewer can open the
        // FileProvider content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }
    //Check whether any PDF app is installed
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfUri) {
        if (context != null) {
            List<ResolveInfo> listActivities;
            Intent intent = getBasePDFIntent(pdfUri);

            listActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // True when at least one default-category activity matches, despite the method name; a
            // null context gives false.
            return listActivities != null && !listActivities.isEmpty();
        }
        return false;
    }

    //Open App using Adobe
    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context != null && pdfUri != null) {
            Intent intent = getBasePDFIntent(pdfUri);
            // Pinning the package makes startActivity throw ActivityNotFoundException when Adobe
            // Reader is not installed, and that exception is what opens the download dialog.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // The Yes listener picks a store only at click time, trying Amazon, then
                    // Samsung, then Google Play, each with an app-store URI and a web URL.
                    alertDialogBuilder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {

                                    // Open Adobe Reader in the Amazon, Samsung or Google Play store

                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context,
                                                "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungAppId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context,
                                                samsungAppId,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context,
                                                "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(context,
                            R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after either outcome, whether Adobe opened or the dialog appeared; the generic
            // viewer path reaches it only through its fallback.
            EventTracker.trackEvent("PDF", pdfUri.toString(), null);
        }
    }

    //Open with any installed PDF viewer
    void openUsingGenericViewer(final Context context, Uri pdfUri) {
        if (context != null && pdfUri != null) {
            Intent intent = getDataAndTypePDFIntent(pdfUri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, pdfUri);
            }
        }
    }

    public void runIntent(Context context)
    {
        Uri Path;
        Context appContext;
        appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        String fileName = res.getString(R.string.Pdf24379_pdf);
        // An empty resource string means there is no PDF for this class, so nothing happens.
        if(!fileName.isEmpty())
        {
            if (createActivityFolder(context))
            {
                File pdfFile = new File(context.getFilesDir(), fileName);

                boolean copyOk = createProviderFile(context, fileName, pdfFile);

                if (copyOk)
                {
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // paths declared for this authority.
                    Path = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", pdfFile);

                    boolean open = isMoreThanOnePDFReaderInstalled(context, Path);

                    // A matching reader gets the generic intent. With none, the Adobe path is
                    // taken directly, and it ends at the download offer when that package cannot
                    // take the intent.
                    if (open)
                        openUsingGenericViewer(context, Path);
                    else
                        openUsingAdobe(context, Path);
                }
            }
        }
    }
}
