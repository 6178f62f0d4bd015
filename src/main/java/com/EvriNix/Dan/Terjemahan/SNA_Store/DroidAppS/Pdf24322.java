/*
 * Copies one bundled PDF asset, named by a string resource, into the app's private files directory
 * and opens it in an external viewer through a FileProvider content URI. runIntent runs the steps
 * in a fixed order: read the name, ensure a folder, copy the asset, build the URI, then choose how
 * to launch. Any failed step ends the call quietly. The launch route depends on a package-manager
 * query. With a default PDF handler the generic view intent is used; otherwise a launch aimed at
 * one fixed reader package is tried, and if that package is absent the user is offered its
 * app-store page.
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

public class Pdf24322 {

    public void runIntent (Context context) {

        // The same string is both the asset name to read and the file name written under
        // getFilesDir(), so a value of a.pdf reads assets/a.pdf and writes filesDir/a.pdf. An
        // empty value makes runIntent do nothing.
        String PDF_PATH = context.getApplicationContext().getResources().getString(R.string.Pdf24322_pdf);
        if (!PDF_PATH.isEmpty()) {

            if (createActivityFolder(context)) {

                File file = new File(context.getFilesDir(), PDF_PATH);
                if (createProviderFile(context, PDF_PATH, file)) {

                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under one of its configured paths; otherwise getUriForFile
                    // throws IllegalArgumentException.
                    Uri path = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);

                    boolean moreThanOnePdfReaderInstalled = isMoreThanOnePDFReaderInstalled(context, path);
                    // The query result is true as soon as one handler matches, so a single
                    // installed viewer already takes the generic route.
                    if(moreThanOnePdfReaderInstalled) {
                        openUsingGenericViewer(context, path);
                    } else { //If no other viewer is installed
                        openUsingAdobe(context, path);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the Pdf24322 folder is absent and mkdirs fails. An existing folder
     * counts as success. The result only gates the copy step in runIntent.
     */
    private boolean createActivityFolder(Context context) {
        boolean result = true;

        File folder = new File(context.getFilesDir()+ File.separator + "Pdf24322");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (!success) {
            result = false;
        }

        return result;
    }

    /**
     * Streams the asset into the target file and returns false on any IOException, such as a
     * missing asset or a parent directory that does not exist. Both streams are closed in every
     * case, and close skips one that was never opened.
     */
    private boolean createProviderFile(Context context, String PDF_PATH, File file) {
        boolean result = true;
        if(file.exists()){
            file.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(PDF_PATH);
            outputStream = new FileOutputStream(file);

            // Example: a 2500-byte asset is usually copied as reads of 1024, 1024 and 452 bytes.
            // read then returns -1, which fails the greater-than-zero test and ends the loop.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return result;
    }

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
     * setFlags replaces all flags with the read grant, which lets the receiving app open the
     * content URI for this launch.
     */
    private Intent getDataAndTypePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Lists activities that take ACTION_VIEW of application/pdf with CATEGORY_DEFAULT, as
     * MATCH_DEFAULT_ONLY requires. An empty list gives false, one or more entries give true, and a
     * null context gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri){
        if (context != null) {

            Intent pdfIntent = getBasePDFIntent(uri);

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (resInfoList != null && !resInfoList.isEmpty());
        }
        return false;
    }

    /**
     * setPackage limits the launch to one fixed reader package, and addFlags adds the read grant
     * on top of the base intent. If that package has no matching activity, startActivity throws
     * ActivityNotFoundException and a yes/no dialog is shown instead.
     */
    void openUsingAdobe(Context context, Uri uri){
        if (context != null || uri != null) {
            Intent pdfIntent = getBasePDFIntent(uri);
            pdfIntent.setPackage("com.adobe.reader");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException ex) {
                //if Adobe Reader is not installed then ask user to install it from an app store
                try {
                    // The builder needs an Activity context with an AppCompat theme, because an
                    // application context cannot show a dialog window.
                    final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    alertDialogBuilder
                            .setTitle("Adobe Reader")
                            .setMessage("Download Adobe Reader from appstore?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {


                                    // The store is chosen in order: the first StoreLauncher check,
                                    // then the second, else the default store. Each branch passes
                                    // a store URI and a second web URI to openStore.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {//Launch Google Play
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after either the launch or the dialog, without waiting for the user's answer,
            // and records the content URI string under the label PDF.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }

    }


    /**
     * Tries any default PDF handler first and falls back to openUsingAdobe when that launch finds
     * no activity.
     */
    void openUsingGenericViewer(Context context, Uri uri){
        if (context != null || uri != null) {
            Intent pdfIntent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException ex) {
                //Just to use ADOBE reader if no available pdf viewer
                openUsingAdobe(context, uri);
            }
        }
    }
}
