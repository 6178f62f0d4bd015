/*
 * Stores the application context in a static field when the app starts, so classes such as
 * AudioCacheMap can reach app storage without being handed a context.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.app.Application;
import android.content.Context;

/** The app's Application: it keeps the application context for code that is given none. */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
