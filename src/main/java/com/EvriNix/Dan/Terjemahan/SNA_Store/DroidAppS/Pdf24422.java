/*
 * Opens a PDF bundled in the app's assets, named by the Pdf24422_pdf string resource, in an
 * external viewer app. runIntent runs the steps in order, and any failed step ends it silently. It
 * ensures a Pdf24422 folder exists under internal storage, copies the asset into the files
 * directory, wraps the copy in a FileProvider content URI, then asks the package manager for PDF
 * viewers. When one resolves, it sends a generic view intent; otherwise it targets one fixed
 * viewer package and offers a store download if that package is missing.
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

public class Pdf24422 {

    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf24422_pdf);
        // An empty resource value means no PDF is set for this class, so nothing happens.
        if (!"".equals(filename)){
            if (createActivityFolder(context)){
                // The copy lands in the files directory itself, so the FileProvider paths must
                // cover that directory or getUriForFile below throws IllegalArgumentException.
                File file = new File(context.getFilesDir(), filename);
                if (createProviderFile(context, filename, file)){
                    // This authority must match the FileProvider declared in the manifest.
                    Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);
                    // True once at least one activity resolves; only when none does the code go
                    // straight to the fixed package.
                    if (isMoreThanOnePDFReaderInstalled(context, uri)){
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }

    private boolean createActivityFolder(Context context){
        final String UPLOAD_FOLDER = context.getFilesDir() + File.separator + "Pdf24422";
        File uploadFolder = new File(UPLOAD_FOLDER);
        if (uploadFolder.exists()){
            return true;
        }
        // mkdirs returns false if creation fails, and runIntent then stops.
        return uploadFolder.mkdirs();
    }

    // Copies the bundled asset into internal storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String filename, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(filename);
            out = new FileOutputStream(providerFile);
            // Copies 1024 bytes at a time, writing only what was read: a 2500-byte asset goes
            // through as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;
        }
        catch(IOException e) {
            // Open, read and write errors are only logged; the method returns false and no viewer
            // is launched.
            e.printStackTrace();
        }
        finally {
            // finally closes both streams on success too; either may still be null if opening
            // failed, which close ignores.
            close(in);
            close(out);
        }
        return false;
    }

    private void close(Closeable c)
    {
        if (c == null) return;

        try {
            c.close();
        }
        catch (IOException e) {
            // Logged only, so a failing close never escapes the finally block.
            e.printStackTrace();
        }
    }

    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri){
        Intent intent = getBasePDFIntent(uri);
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities with the DEFAULT category, the ones
            // startActivity can reach for this implicit intent.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return !(list == null || list.isEmpty());
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri){
        if ((context == null) && (uri == null)){
            return;
        }

        Intent intent = getBasePDFIntent(uri);
        // With the package fixed, ActivityNotFoundException below means that viewer is not
        // installed.
        intent.setPackage("com.adobe.reader");
        // The viewer needs this read grant to open a content URI that points into this app's
        // private storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String message = "Adobe Reader";
                builder.setTitle(message).setMessage("Download Adobe Reader from appstore?").setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The first matching StoreLauncher check picks the store; each
                                // branch hands openStore two links, the second a web address.
                                if (StoreLauncher.isAmazonStore()) {
                                    final String ENC_APP_LINK = "amzn://apps/android?p=com.adobe.reader";
                                    final String WEB_APP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                    StoreLauncher.openStore(context, ENC_APP_LINK, WEB_APP_LINK);
                                }
                                else if (StoreLauncher.isSamsungStore()) {
                                    final String ENC_APP_LINK = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    final String WEB_APP_LINK = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    StoreLauncher.openStore(context, ENC_APP_LINK, WEB_APP_LINK);
                                }
                                else {
                                    final String ENC_APP_LINK = "market://details?id=com.adobe.reader";
                                    final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                    StoreLauncher.openStore(context, ENC_APP_LINK, WEB_APP_LINK);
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
            } catch (ActivityNotFoundException e1) {
                // Shown only if building or showing the dialog throws ActivityNotFoundException.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after a started viewer and after the dialog path alike, logging the content URI
        // under "PDF".
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    void openUsingGenericViewer(Context context, Uri uri){
        if ((context == null) && (uri == null)){
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity took the implicit intent, so the fixed-package route and its store
            // prompt are tried next.
            openUsingAdobe(context, uri);
        }
    }

    private Intent getDataAndTypePDFIntent(Uri uri){
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri,"application/pdf");
        // setFlags replaces all flags, leaving just the read grant the chosen viewer needs.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

    /**
     * Carries no read grant: it serves the resolve query, and openUsingAdobe adds the grant
     * itself.
     */
    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri,"application/pdf");
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

}
