/*
 * Copies one PDF, named by a string resource, from the app's assets into internal storage and asks
 * the system to show it. runIntent reads the name, ensures a class-named subfolder exists, copies
 * the asset with createProviderFile and wraps the copy in a FileProvider content URI. If any
 * default PDF viewer resolves, openUsingGenericViewer launches an implicit intent; otherwise, or
 * if that launch fails, openUsingAdobe targets one fixed reader package and offers a store dialog
 * when it is missing. The class has no fields, so each call works only from its arguments.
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

public class Pdf24346 {

    /**
     * Prints and swallows any IOException, so the finally block in createProviderFile still closes
     * the second stream when the first fails; null, left when opening failed, is skipped.
     */
    private void close(Closeable closeable) {
        if (closeable==null)
            return;
        try {
            closeable.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * exists() short-circuits the OR, so mkdirs() runs only when the folder is missing; false here
     * makes runIntent skip everything.
     */
    private boolean createActivityFolder(Context mContext){
        File mFileStorageForProvider = new File(mContext.getFilesDir() + File.separator + "Pdf24346");
        return mFileStorageForProvider.exists() || mFileStorageForProvider.mkdirs();
    }

    /**
     * Returns true only after the whole asset was copied; an IOException prints its trace and
     * returns false, which stops runIntent before any URI is built.
     */
    private boolean createProviderFile(Context mContext,String mFileName, File mFileForProvider){
        if(mFileForProvider.exists()){
            //Delete the old copy so a fresh one is written from the assets
            mFileForProvider.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = mContext.getAssets().open(mFileName);
            outputStream = new FileOutputStream(mFileForProvider);
            int length = -1;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; a 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            while ((length = inputStream.read(buffer)) > 0){
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            close(inputStream);
            close(outputStream);
        }
    }

    private Intent getBasePDFIntent(Uri mDocumentUri) {

        Intent mPDFIntent = new Intent(Intent.ACTION_VIEW);
        mPDFIntent.setDataAndType(mDocumentUri, "application/pdf");
        mPDFIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return mPDFIntent;
    }

    /**
     * Unlike getBasePDFIntent this carries FLAG_GRANT_READ_URI_PERMISSION, letting the viewer read
     * the content URI; setFlags replaces any flags rather than adding.
     */
    private Intent getDataAndTypePDFIntent(Uri mDocumentUri){
        Intent mPDFIntent = new Intent(Intent.ACTION_VIEW);
        mPDFIntent.setDataAndType(mDocumentUri, "application/pdf");
        mPDFIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mPDFIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return mPDFIntent;
    }

    /**
     * True when at least one activity accepts the view intent under MATCH_DEFAULT_ONLY, so a
     * single viewer already gives true; a null context, null list or empty list gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context mContext, Uri mDocumentUri) {

        if(mContext!=null){
            boolean mIChooserDisplay = false;
            Intent mPDFIntent = getBasePDFIntent(mDocumentUri);
            List<ResolveInfo> mListInfo = mContext.getPackageManager().queryIntentActivities(mPDFIntent,PackageManager.MATCH_DEFAULT_ONLY);
            if(mListInfo!=null && !mListInfo.isEmpty()){
                mIChooserDisplay= true;
            }
            return mIChooserDisplay;
        } else {
            return false;
        }
    }
    void openUsingAdobe(final Context mContext, Uri mDocumentUri) {
        if(mContext!=null || mDocumentUri!=null){
            Intent intent = getBasePDFIntent(mDocumentUri);
            // setPackage limits resolution to that one package, so a missing package throws
            // ActivityNotFoundException instead of offering other apps.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    android.support.v7.app.AlertDialog.Builder materialAlert = new android.support.v7.app.AlertDialog.Builder(mContext);
                    materialAlert.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(mContext, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                String mGalaxyAppsUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(mContext, mGalaxyAppsUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(mContext, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }

                        }
                    }).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    materialAlert.create().show();


                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }

            }

            // Runs whether the launch succeeded or fell through to the dialog.
            EventTracker.trackEvent("PDF", mDocumentUri.toString(), null);
        }
    }

    /**
     * If no activity accepts the granted intent, control moves to openUsingAdobe, making the fixed
     * package and its store dialog the last resort.
     */
    void openUsingGenericViewer(Context mContext , Uri mDocumentUri){
        if(mContext !=null || mDocumentUri!=null){
            Intent mGenericPDFIntent = getDataAndTypePDFIntent(mDocumentUri);
            try {
                mContext.startActivity(mGenericPDFIntent);
            } catch (ActivityNotFoundException ex) {
                openUsingAdobe(mContext,mDocumentUri);
            }
        }
    }

    /**
     * Each step must succeed before the next: an empty resource name, a folder that cannot be made
     * or a failed copy ends the call with nothing shown.
     */
    public  void runIntent(Context mContext){

        String mFileName = mContext.getApplicationContext().getResources().getString(R.string.Pdf24346_pdf);

        if(!mFileName.isEmpty() && createActivityFolder(mContext) ){

            // The copy sits directly in the files directory under the asset's own name, not inside
            // the folder made above.
            File mFileForProvider = new File(mContext.getFilesDir(),mFileName);

            if(createProviderFile(mContext,mFileName,mFileForProvider)){

                // getUriForFile throws IllegalArgumentException when this authority or the file's
                // path is not covered by the FileProvider configuration.
                Uri mDocumentUri= FileProvider.getUriForFile(mContext, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS",mFileForProvider);
                if (isMoreThanOnePDFReaderInstalled(mContext ,mDocumentUri)) {
                    openUsingGenericViewer(mContext, mDocumentUri);
                } else {
                    openUsingAdobe(mContext,mDocumentUri);
                }

            }

        }

    }

}
