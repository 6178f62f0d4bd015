/*
 * Copies one PDF bundled in the app's assets into internal storage and hands it to a viewer app.
 * runIntent sets the order: it reads the asset name from a string resource, checks the folder,
 * copies the asset and wraps the copy in a FileProvider content URI. It then launches either any
 * resolving PDF viewer or one pinned to a hard-coded reader package, and if that package is
 * missing a dialog offers a store. No fields are kept, so every run recopies the asset.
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

public class Pdf24387 {

	/**
	 * Null is skipped because a stream may never have opened, and an IOException is only printed
	 * so the second close still runs.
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
     * Returns true if the class-named folder under getFilesDir() exists or mkdirs creates it, and
     * runIntent stops on false. The copy is written beside this folder, not in it.
     */
    private boolean createActivityFolder(Context context) {
		File root = new File(context.getFilesDir() + File.separator + "Pdf24387");
		if(!root.exists()) {
			return root.mkdirs();
		} return true;
    }
    
    /**
     * Returns true only if the copy loop finished without an IOException, such as one from a
     * missing asset name.
     */
    private boolean createProviderFile(Context context, String fileName, File sharedFile) {
        // Drops an earlier copy so each run writes fresh bytes; the result of delete is not
        // checked.
        if(sharedFile.exists()) {
            sharedFile.delete();
        }
        
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        
        try{
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(sharedFile);

            int read = 0;
            // A 2500-byte asset is written as chunks of 1024, 1024 and 452 bytes, and read returns
            // -1 at the end.
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            result = true;
        } catch(IOException e){
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        
        return result;
    }
    
    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * The base intent plus the read grant, set with setFlags so it replaces any other flags; it is
     * sent to whatever viewer resolves.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Returns true when the package manager lists at least one default-category activity for the
     * PDF intent, so a single viewer already counts. It returns false for a null context or an
     * empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        final Intent intent = getBasePDFIntent(uri);
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> info = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pins the launch to one hard-coded reader package with read access to the URI. If that
     * package is missing, startActivity throws ActivityNotFoundException and the store dialog
     * follows.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        // Returns early only when both arguments are null.
        if (context == null && uri == null) {
            return;
        }
        final Intent intent;
        intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This try wraps only building and showing the dialog; the store launches run later in
            // onClick, outside it.
            try {
	            /* Adobe Reader is not present. Show a dialog offering to get it from a store */
                final AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setMessage("Download Adobe Reader from appstore?")
                        .setCancelable(true)
                        .setPositiveButton(
                                android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // StoreLauncher picks the branch, and each branch passes a
                                        // store URI and an http(s) web address.
                                        if (StoreLauncher.isAmazonStore()) {
                                            StoreLauncher
                                                    .openStore(context,
                                                            "amzn://apps/android?p=com.adobe.reader",
                                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                        } else if (StoreLauncher.isSamsungStore()) {
                                            // This local shadows the PDF uri parameter inside the
                                            // listener.
                                            String uri = StoreLauncher
                                                    .getSamsungStoreUri("com.adobe.reader");
                                            StoreLauncher
                                                    .openStore(context, uri,
                                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                        } else {
                                            StoreLauncher
                                                    .openStore(context,
                                                            "market://details?id=com.adobe.reader",
                                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                        }
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                 builder.create().show();
            } catch (ActivityNotFoundException ee) {
            	Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
	    // Runs after the direct launch, or once the dialog is shown but before the user answers,
	    // and logs the PDF URI string.
	    EventTracker.trackEvent("PDF", uri.toString(), null);
    }
    
    /**
     * Launches any resolving viewer with the read grant; when none resolves, openUsingAdobe takes
     * over.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        final Intent intent;
        intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }
    
    // Run Pdf24387 Intent
    public void runIntent(Context context) {
    	
    	// This string resource picks the PDF, and the same value names both the asset and the
    	// internal copy.
    	String filename =
    			context.getApplicationContext().getResources().getString(R.string.Pdf24387_pdf);
    	
        if(!"".equals(filename)) {
            if(createActivityFolder(context)) {
                File sharedFilePdf24387 =new File(context.getFilesDir(), filename);
                
                if(createProviderFile(context, filename, sharedFilePdf24387)) {
                    // getUriForFile needs a provider declared with this authority whose paths
                    // cover the files directory; otherwise it throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", sharedFilePdf24387);
                    
                    // Any resolving viewer gets the generic launch, and the pinned reader path
                    // runs directly only when none resolves.
                    if(isMoreThanOnePDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
