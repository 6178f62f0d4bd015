/*
 * Copies one bundled PDF asset, named by a string resource, into internal storage and asks the
 * system to display it. runIntent drives the order: check the name, ensure the per-class folder
 * exists, copy the asset, wrap the copy in a FileProvider content URI, then pick a viewer. If any
 * activity handles a PDF view intent, the generic path runs. Otherwise a fixed reader package is
 * targeted, with a store download dialog when that package is absent. A failed folder or copy step
 * ends the run without opening anything.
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

public class Pdf24336
{
    /**
     * Swallows IOException so the finally block in createProviderFile still closes the second
     * stream; null is skipped because a stream stays null when opening fails.
     */
    private void close(Closeable closeable) 
    {
        if (closeable == null) 
        {
            return;
        }
        try 
        {
            closeable.close();
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf24336");
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Returns true only when the whole copy ends without an IOException. A missing asset makes
     * open throw before either stream exists, so both stay null and false is returned.
     */
    private boolean createProviderFile(Context context, String strFile, File file)
    {
        if (file.exists())
        {
            file.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getAssets().open(strFile);
            out = new FileOutputStream(file);

            // A 2500-byte asset is read as 1024, 1024 and 452 bytes, each written with its exact
            // count; the next read returns -1 and ends the loop.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(in);
            close(out);
        }

        return false;
    }

    private Intent getBasePDFIntent(Uri data)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Unlike getBasePDFIntent, this grants read access, which the viewer needs to open the content
     * URI; setFlags replaces any flags already set.
     */
    private Intent getDataAndTypePDFIntent(Uri data)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Returns true when at least one default-category activity handles the intent, so a single
     * viewer is enough; a null context or an empty result gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri data)
    {
        if (context != null)
        {
            // setup intent
            Intent intent = getBasePDFIntent(data);

            List<ResolveInfo> lstResolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return lstResolveInfo != null && !lstResolveInfo.isEmpty();
        }

        return false;
    }

    void openUsingAdobe(final Context context, final Uri data)
    {
        if (context == null && data == null)
            return;

        // Pins the intent to one package and adds the read grant; a missing package makes
        // startActivity throw, which leads to the download dialog.
        Intent intent = getBasePDFIntent(data);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            // Adobe Reader is not installed: offer to get it from a store
            try
            {
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);

                dialog.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The two StoreLauncher checks run in order and the first match returns;
                        // when neither matches, the final pair of app and web links is used.
                        if (StoreLauncher.isAmazonStore())
                        {
                            String strUrl = "amzn://apps/android?p=com.adobe.reader";
                            String strUrlWeb = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                            StoreLauncher.openStore(context, strUrl, strUrlWeb);
                            return;
                        }

                        if (StoreLauncher.isSamsungStore())
                        {
                            String strUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            String strUrlWeb = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                            StoreLauncher.openStore(context, strUrl, strUrlWeb);
                            return;
                        }

                        String strUrl = "market://details?id=com.adobe.reader";
                        String strUrlWeb = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                        StoreLauncher.openStore(context, strUrl, strUrlWeb);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });

                dialog.create().show();
            }
            catch (ActivityNotFoundException anfe2)
            {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs on every path past the guard, whether the reader opened or the dialog was shown.
        EventTracker.trackEvent("PDF", data.toString(), null);
    }

    /**
     * When no activity accepts the intent, falls back to the pinned reader package through
     * openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri data)
    {
        if (context == null && data == null)
        {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(data);

        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException anfe)
        {
            // try looking using adobe
            openUsingAdobe(context, data);
        }
    }

    public void runIntent(Context context)
    {
        // The resource value is both the asset name and the output file name under getFilesDir; an
        // empty value means nothing is opened.
        String strFile = context.getApplicationContext().getResources().getString(R.string.Pdf24336_pdf);
        if (strFile.isEmpty())
        {
            return;
        }

        if (createActivityFolder(context) == true)
        {
            File file = new File(context.getFilesDir(), strFile);
            if (createProviderFile(context, strFile, file) == true)
            {
                // The authority must match a FileProvider declared for this app whose paths cover
                // the file, or getUriForFile throws IllegalArgumentException.
                Uri data = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);
                if (isMoreThanOnePDFReaderInstalled(context, data) == true)
                {
                    openUsingGenericViewer(context, data);
                } else
                {
                    openUsingAdobe(context, data);
                }
            }
        }
    }
}
