/*
 * Copies the PDF asset named by the string resource Pdf24417_pdf into internal storage and opens
 * it through a FileProvider content URI. runIntent performs the steps in sequence: it skips an
 * empty name, ensures the Pdf24417 folder exists, writes the copy, creates the URI, then launches.
 * Any activity handling application/pdf is used first, and the package com.adobe.reader is
 * targeted if none resolves. A failed targeted launch shows a dialog that offers a store page for
 * that package. With no fields, runs share only the file on disk.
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

public class Pdf24417 {
    /**
     * Null-safe close that logs failures instead of throwing. This way, both closes in
     * createProviderFile's finally block always run.
     */
    private void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives true if the folder under getFilesDir is already there or mkdirs creates it, and
     * runIntent stops on false. The copy itself lands in getFilesDir, not inside this folder.
     */
    private boolean createActivityFolder(Context context){
        File folder = new File(context.getFilesDir() + File.separator + "Pdf24417");
        return  folder.exists() || folder.mkdirs();
    }

    private Intent getBasePDFIntent(Uri filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(filePath, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION, which getBasePDFIntent lacks, so the viewer may read
     * the content URI. setFlags replaces rather than adds flags.
     */
    private Intent getDataAndTypePDFIntent(Uri filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(filePath, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Yields true only once the entire asset has been copied into f. An IOException, including one
     * from an unknown asset name, is logged and yields false.
     */
    private boolean createProviderFile(Context context, String fassetname, File f) {
        if (f.exists()) {
            f.delete();
        }

        InputStream in = null;
        OutputStream outs = null;
        try {
            in = context.getAssets().open(fassetname);         //Accessing pdf from assets directory
            outs = new FileOutputStream(f);

            int read;
            byte[] buffer = new byte[1024];
            // read gives -1 at the end of the stream, which stops the loop. For example, a
            // 1500-byte asset is copied as 1024 and then 476 bytes.
            while ((read = in.read(buffer)) > 0)
                outs.write(buffer, 0, read);
            return true;
        }

        catch (IOException e) {
            e.printStackTrace();
        }

        finally {
            close(in);
            close(outs);
        }
        return false;
    }

    //True if at least one pdf reader is available
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent testIntent = getBasePDFIntent(path);
            // Only CATEGORY_DEFAULT activities count toward the result. It is true for one match
            // or more, and false when context is null.
            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (list != null && !list.isEmpty());
        }
        return false;
    }

    void openUsingGenericViewer(final Context context, Uri path) {
        if (context == null && path == null)
            return;
        Intent intent = getDataAndTypePDFIntent(path);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If a queried match still cannot start, control moves to the targeted launch.
            openUsingAdobe(context, path);
        }
    }



    void openUsingAdobe(final Context context, Uri path) {
        if (context == null && path == null)
            return;
        Intent intent = getBasePDFIntent(path);
        // Targeting this package makes startActivity throw ActivityNotFoundException when it is
        // not installed, which sends control to the dialog.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {               // If Adobe Reader not installed
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setMessage("Download Adobe Reader from appstore?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // StoreLauncher chooses the store URI, and openStore always
                                // receives a web URL alongside it.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String appID = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, appID, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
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
                builder.create().show();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Executes after a launch or after the dialog, which requires a non-null path.
        EventTracker.trackEvent("PDF", path.toString(), null);
    }

    public void runIntent(Context context) {
        String fassetname = context.getApplicationContext().getResources().getString(R.string.Pdf24417_pdf);

        // When the resource value is empty there is no asset, so the method returns without doing
        // anything.
        if(!"".equals(fassetname)) {
            boolean true_folder = createActivityFolder(context);

            if (true_folder) {
                // A resource value of notes.pdf puts the copy at getFilesDir()/notes.pdf,
                // replacing an older copy.
                File file = new File(context.getFilesDir(), fassetname);
                boolean true_provider = createProviderFile(context, fassetname, file);
                    if (true_provider) {
                    Uri path;
                    // The authority has to match the app's FileProvider declaration and the file
                    // has to be under an exposed path, or getUriForFile throws
                    // IllegalArgumentException.
                    path = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", file);
                    if (isMoreThanOnePDFReaderInstalled(context, path)) {
                        openUsingGenericViewer(context, path);
                    } else {
                        openUsingAdobe(context, path);
                    }
                }
            }
        }
    }
}
