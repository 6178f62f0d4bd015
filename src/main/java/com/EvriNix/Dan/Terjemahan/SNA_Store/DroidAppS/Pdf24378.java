/*
 * Copies a PDF bundled in the app's assets into internal storage and hands it to an outside viewer
 * through a content URI. runIntent drives the flow: it reads the asset name from a string
 * resource, checks the folder step, copies the asset, turns the copy into a FileProvider URI, then
 * picks a launch path from a package-manager query. A failed generic launch falls through to the
 * fixed-package launch, and that one falls through to a store prompt.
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

public class Pdf24378 {
  /**
   * Used in createProviderFile's finally block; a null stream, left when opening failed, is
   * skipped, and an IOException from close is printed, so it does not change the result the copy
   * already chose.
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

  private boolean createActivityFolder(Context context) {
    File directory = new File(context.getFilesDir() + File.separator + "Pdf24378");
    return directory.exists() || directory.mkdirs();
  }

  /**
   * Returns true only when the whole asset was read and written with no IOException; any earlier
   * copy at providerFile is deleted first.
   */
  private boolean createProviderFile(Context context, String fileName, File providerFile) {
    if (providerFile.exists()) {
        providerFile.delete();
    }
    InputStream srcFileInputStream = null;
    OutputStream providerFileOutputStream = null;
    try {
        srcFileInputStream = context.getAssets().open(fileName);
        providerFileOutputStream = new FileOutputStream(providerFile);
        // read returns -1 at end of stream, which ends the loop, and only count bytes are written,
        // so a last partial chunk of 300 bytes writes 300, not 1024.
        byte[] buffer = new byte[1024];
        int count;
        while ((count = srcFileInputStream.read(buffer)) > 0) {
            providerFileOutputStream.write(buffer, 0, count);
        }
        return true;
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
        close(srcFileInputStream);
        close(providerFileOutputStream);
    }
    return false;
}

  /**
   * Carries no read-permission flag; openUsingAdobe adds one itself, while the package query needs
   * none.
   */
  private Intent getBasePDFIntent(Uri pdfUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(pdfUri, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
}

  /**
   * setFlags replaces any flags with FLAG_GRANT_READ_URI_PERMISSION so the receiving viewer may
   * read the FileProvider URI.
   */
  private Intent getDataAndTypePDFIntent(Uri pdfUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(pdfUri, "application/pdf");
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
}

  /**
   * Returns true when the query finds at least one default-category activity for the PDF intent,
   * false for a null context or an empty list; runIntent uses it to choose the launch path.
   */
  boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfUri) {
    boolean isMoreThanOne = false;
    if (null != context) {
        Intent intent = getBasePDFIntent(pdfUri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (null != list && !list.isEmpty()) {
            isMoreThanOne = true;
        }
    }
    return isMoreThanOne;
}

  /**
   * setPackage limits resolution to one package, so an ActivityNotFoundException from
   * startActivity means that package cannot take the intent, and a yes/no dialog is shown instead.
   */
  void openUsingAdobe(final Context context, Uri pdfUri) {
    if (null != context || null != pdfUri) {
        Intent intent = getBasePDFIntent(pdfUri);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                // Adobe Reader is missing: offer to install it from the device's app store
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Adobe Reader").setMessage("Download Adobe Reader from appstore?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The first matching store check wins; each branch passes a store URI and
                        // then a web URL to StoreLauncher.openStore.
                        if (StoreLauncher.isAmazonStore()) {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader"
                                    , "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreLauncher.isSamsungStore()) {
                            String productId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                            StoreLauncher.openStore(context, productId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader"
                                    , "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertBuilder.create().show();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after either the launch or the prompt, so the event is recorded even when no reader
        // started.
        EventTracker.trackEvent("PDF", pdfUri.toString(), null);
    }
}

  /**
   * When no activity accepts the read-granted intent, the same URI goes on to openUsingAdobe.
   */
  void openUsingGenericViewer(Context context, Uri pdfUri) {
    if (null != context || null != pdfUri) {
        Intent intent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            openUsingAdobe(context, pdfUri);
        }
    }
}

  public void runIntent(Context context) {
      int resId = R.string.Pdf24378_pdf;
      String strFileName = context.getApplicationContext().getResources().getString(resId);

    if (!"".equals(strFileName)) {
        if (createActivityFolder(context)) {
            // The copy sits directly in getFilesDir; getUriForFile below throws
            // IllegalArgumentException unless the provider's configured paths include that
            // location and the authority matches the declared provider.
            File providerFile = new File(context.getFilesDir(), strFileName);
            if (createProviderFile(context, strFileName, providerFile)) {
                Uri pdfUri = FileProvider.getUriForFile(context, "com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", providerFile);
                if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
                    openUsingGenericViewer(context, pdfUri);
                } else {
                    openUsingAdobe(context, pdfUri);
                }
            }
        }
    }
}
 }
