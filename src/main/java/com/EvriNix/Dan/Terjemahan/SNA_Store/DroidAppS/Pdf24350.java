/*
 * Copies a PDF from the app's assets into internal storage and opens it in a viewer through a
 * FileProvider content URI. runIntent runs the steps in order: it reads the asset name from
 * R.string.Pdf24350_pdf, ensures the Pdf24350 folder exists, copies the asset, builds the URI,
 * then picks a viewer. A default PDF viewer is tried first with a read grant. If none resolves, or
 * that launch fails, openUsingAdobe targets one fixed package; when that package is missing, it
 * offers a dialog that opens a store listing through StoreLauncher.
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

public class Pdf24350 {
    // copies the asset with the given name into the target file
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private boolean createProviderFile(Context context, String fileName, File file) {
        // Any earlier copy is removed, so the asset is written afresh on each call.
        if (file.exists()) {
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The same name is the asset path here and the copy's file name in runIntent; a
            // missing asset throws IOException, and the method then returns false.
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read = 0;
            // Copies up to 1024 bytes per pass until read returns -1; for example, a 2500-byte
            // asset may arrive as 1024, 1024 and 452 bytes.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close prints its IOException rather than rethrowing it, so the output stream is
            // still closed if closing the input fails, and a true result from the try block
            // stands.
            close(inputStream);
            close(outputStream);
        }

        return false;
    }

    private void close(Closeable closeable) {
        if(closeable == null) return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context){
        // The folder sits under getFilesDir(); the PDF copy is written to getFilesDir() itself,
        // not into this folder.
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf24350");

        if (activityFolder.exists()) {
            // folder exist
            return true;
        }
        else{
            return activityFolder.mkdirs();
        }
    }

    /**
     * Each step must succeed before the next one runs; any failure returns silently, with no
     * message to the user.
     */
    public void runIntent(Context context){
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf24350_pdf);

        if (fileName.isEmpty())
            return;

        if (createActivityFolder(context) == false)
            return;

        File file = new File(context.getFilesDir(), fileName);
        if (createProviderFile(context, fileName, file) == false)
            return;

        // The authority must match a FileProvider declared for this app; getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);

        if (isMoreThanOnePDFReaderInstalled(context, uri))
        {
            // generic viewer will do
            openUsingGenericViewer(context, uri);
        }
        else
        {
            // use Adobe explicitly
            openUsingAdobe(context, uri);
        }
    }

    /**
     * This intent has no read grant: isMoreThanOnePDFReaderInstalled only queries with it, and
     * openUsingAdobe adds the grant itself.
     */
    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags sets the read grant, so the resolved viewer can open the content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // true as soon as at least one activity can view the PDF
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        Intent intent = getBasePDFIntent(uri);
        List<ResolveInfo> resList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resList != null && !resList.isEmpty();
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null){
            return;
        }

        Intent intent = getBasePDFIntent(uri);
        final String adobeApp = "com.adobe.reader";
        // setPackage allows only that one package, so startActivity throws
        // ActivityNotFoundException when it is absent instead of picking another viewer.
        intent.setPackage(adobeApp);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // Adobe Reader doesn't exist or something else has gone wrong
            try {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
                alert
                        .setTitle("Adobe Reader")
                        .setMessage("Download Adobe Reader from appstore?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context,"amzn://apps/android?p="+adobeApp,"http://www.amazon.com/gp/mas/dl/android?p="+adobeApp);
                                } else if (StoreLauncher.isSamsungStore()){
                                    String searchApp = StoreLauncher.getSamsungStoreUri(adobeApp);
                                    StoreLauncher.openStore(context, searchApp, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id="+adobeApp, "https://play.google.com/store/apps/details?id="+adobeApp);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert.create().show();
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached after the launch, the dialog or the toast alike, so the attempt is recorded even
        // when no viewer opened.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * On success nothing is tracked here; when no default viewer resolves, it falls back to
     * openUsingAdobe, which records the event.
     */
    void openUsingGenericViewer(Context context, Uri uri){
        if (context == null && uri == null){
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // generic viewer not supported at all
            // let's go on and use Adobe explicitly
            openUsingAdobe(context, uri);
        }
    }
}
