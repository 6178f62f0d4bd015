/*
 * Copies one PDF from the app's assets into internal storage and asks the system to show it.
 * runIntent reads the asset name from a string resource, makes a folder, copies the asset, wraps
 * the copy in a FileProvider content URI and then picks a viewer. When a PDF view intent has a
 * handler, the system resolves the viewer. Otherwise a fixed reader package is tried, with a store
 * download dialog as the fallback.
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

public class Pdf24394
{
    /**
     * Returns true when the folder already exists or mkdirs creates it; false stops runIntent
     * before any copy is made.
     */
    private boolean createActivityFolder(Context context)
    {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24394");
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Returns true only after the whole asset has been copied into outFile. Any IOException, such
     * as a missing asset, is printed and gives false.
     */
    private boolean createProviderFile(Context context, String filename, File outFile)
    {
        if (outFile.exists())
            outFile.delete();

        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = context.getAssets().open(filename);
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop. Only the bytes
            // actually read are written, so a final 300-byte chunk writes 300 bytes, not 1024.
            while ((read = in.read(buffer))>0)
            {
                out.write(buffer, 0, read);
            }

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        finally
        {
            // Runs on success and failure alike, closing whichever streams were opened.
            close(in);
            close(out);
        }
    }

    /**
     * Skips null and swallows IOException, so a close failure in the finally block cannot override
     * the value createProviderFile returns.
     */
    private void close(Closeable c)
    {
        if (c == null) return;

        try
        {
            c.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A PDF view intent with no flags, used both to query handlers and as the base of the
     * fixed-package intent.
     */
    private Intent getBasePDFIntent(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri,"application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces any earlier flags with only the read grant for the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when one or more activities handle a PDF view intent, so a single installed viewer
     * already counts; a null context gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri)
    {
        boolean result=false;
        if (context!=null)
        {
            final Intent intent = getBasePDFIntent(uri);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result=(activities!=null && !activities.isEmpty());
        }

        return result;
    }

    void openUsingAdobe(final Context context, final Uri uri)
    {
        if (context==null && uri==null) return;

        Intent intentAdobe = getBasePDFIntent(uri);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // absent, which leads to the download dialog below.
        intentAdobe.setPackage("com.adobe.reader");
        intentAdobe.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        {
            context.startActivity(intentAdobe);
        }
        catch (ActivityNotFoundException ex)
        {
            try
            {
                String dialogMessage = "Adobe Reader";
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(dialogMessage)
                            .setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public final void onClick(DialogInterface dialog, int id)
                                    {
                                    // StoreLauncher picks the branch; each branch passes openStore
                                    // a store-app link first and a web link second.
                                    if (StoreLauncher.isAmazonStore())
                                    {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    }
                                    else if (StoreLauncher.isSamsungStore())
                                    {
                                        String SAMSUNG_PACKAGE_NAME = "com.adobe.reader";
                                        String sapp = StoreLauncher.getSamsungStoreUri(SAMSUNG_PACKAGE_NAME);
                                        StoreLauncher.openStore(context, sapp, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    }
                                    else
                                    {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
            catch (ActivityNotFoundException exc)
            {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after every outcome above, whether the reader opened, the dialog showed or the
        // toast appeared.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * Lets the system resolve a PDF viewer and passes the read grant. If no activity is found,
     * openUsingAdobe runs instead.
     */
    void openUsingGenericViewer(final Context context, final Uri uri)
    {
        if (context==null && uri==null) return;

        final Intent intent = getDataAndTypePDFIntent(uri);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // if no app handles it, ask for download
            openUsingAdobe(context,uri);
        }
    }

    public void runIntent(Context context)
    {
        // The same string names both the asset to read and the output file in getFilesDir(); an
        // empty value means nothing happens.
        String filename     = context.getApplicationContext().getResources().getString(R.string.Pdf24394_pdf);
        if (!"".equals(filename))
        {
            if (createActivityFolder(context))
            {
                File pdfFile = new File(context.getFilesDir(), filename);
                if (createProviderFile(context, filename, pdfFile))
                {
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", pdfFile);
                    if (isMoreThanOnePDFReaderInstalled(context, uri))
                    {
                        openUsingGenericViewer(context, uri);
                    }
                    else
                    {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
