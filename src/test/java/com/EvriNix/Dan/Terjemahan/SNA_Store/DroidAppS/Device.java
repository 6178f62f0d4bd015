/*
 * Test helper that plays the Android system for the app under Robolectric. The constructor resets
 * static singletons and registers for the given local broadcasts; service creates one controller
 * per service class and hands its binder to bind requests; startAll turns queued startService
 * intents into onStartCommand calls. runUntil repeats that and idles the main looper until a
 * condition holds or ten seconds pass, and await builds on it to find a recorded broadcast by
 * action suffix.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part: runs each service that the app starts (one instance per class, as the
 * system keeps it) and the main looper, and records the local broadcasts of the given actions.
 */
final class Device extends BroadcastReceiver {

    /**
     * Every broadcast received, in order; tests clear it to wait for a later one of the same
     * action.
     */
    final List<Intent> received = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts and binds reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increased on each start, so every onStartCommand gets a new id.
     */
    private int startId;

    Device(String... actions) {
        try {
            // Each test starts a new process: no broadcast manager and no audio caches in memory.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the part after the last dot, so a DOWNLOADED broadcast shows as
            // DOWNLOADED, which is how tests compare lists.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The running service of that class, created when there is none; binding hands it over. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // A new service is created and its binder registered for the bind intent before anything
        // starts it, so bindService finds this instance.
        return (T) services.computeIfAbsent(type, k -> {
            ServiceController<T> controller = Robolectric.buildService(type).create();
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                    controller.get().onBind(bind));
            return controller;
        }).get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric lists bindService intents among the started ones; the app starts its
        // bindable services only with an action.
        if (service(type).onBind(intent) == null || intent.getAction() != null) {
            // Flags 0 and the next start id run the command on the same instance that binding
            // returns.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Starts each service that was asked for since the last call. */
    void startAll() {
        try {
            // Drains the queue of started services; each queued intent is taken once.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs started services and the main looper until done holds. */
    void runUntil(String what, BooleanSupplier done) {
        // Ten-second deadline; on timeout the failure lists the action suffixes received so far.
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (!done.getAsBoolean()) {
                if (System.nanoTime() > end) {
                    fail("timed out waiting for " + what + "; got " + actions());
                }
                startAll();
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep gives background threads, such as downloads, time to progress
                // between passes.
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the device until a broadcast of that action arrives. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        runUntil(action, () -> {
            for (Intent intent : received) {
                // Matches on the part after a dot, so earlier broadcasts of the same action count,
                // and the first match in received order is returned.
                if (intent.getAction().endsWith("." + action)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
