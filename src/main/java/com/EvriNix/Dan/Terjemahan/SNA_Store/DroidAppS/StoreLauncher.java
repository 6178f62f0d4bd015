/*
 * Chooses a store by comparing Build.MANUFACTURER, ignoring case, with fixed names, so it reports
 * the device's maker rather than which store is installed. openStore tries a deep link first and
 * falls back to a web page.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Tells which app store the device has and opens a store page in it. */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Samsung Apps deep link to the package's page. */
    public static String getSamsungStoreUri(String packageName) {
        // The package name is appended as it is, without encoding.
        return "samsungapps://ProductDetail/" + packageName;
    }

    /** Views uri, or webUri when no activity takes uri. */
    public static void openStore(Context context, String uri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // If no activity takes webUri either, this second startActivity throws
            // ActivityNotFoundException to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
