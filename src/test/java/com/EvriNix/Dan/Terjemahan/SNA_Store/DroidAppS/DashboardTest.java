/*
 * Robolectric tests of MainActivity's dashboard RecyclerView and of ColumnGridLayoutManager. With
 * installed apps faked through ShadowPackageManager, each of the first 112 items is shown to open
 * its PDF three ways: through the reader package when no viewer resolves, through a store dialog
 * when nothing resolves at all, and as a content URI to a copy of the asset in the files folder
 * once a viewer is registered. Other tests check the grid's column count for a given width and
 * that detaching the dashboard clears its adapter.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Reads the stream to its end and closes it; read returns -1 at end of stream, and never 0
     * here since the buffer is not empty.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View itemAt(RecyclerView dashboard, int position) {
        // Scrolling binds a holder for the position and idling lays it out, so
        // findViewHolderForAdapterPosition finds items that start off screen.
        dashboard.scrollToPosition(position);
        idle();
        return dashboard.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void register(PackageManager packageManager, String name, IntentFilter filter) {
        // Each call adds an activity in its own org.example package that answers the filter.
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        ShadowPackageManager packages = shadowOf(packageManager);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void eachItemOpensItsOwnDocument() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView dashboard = activity.findViewById(R.id.dashboard);
        // No viewer answers the query, as when package visibility hides them: each item goes to
        // the reader's package, which gets the read grant too.
        for (int i = 0; i < 112; i++) {
            itemAt(dashboard, i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.adobe.reader", started.getPackage());
            assertEquals("content", started.getData().getScheme());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // With checking on, startActivity throws ActivityNotFoundException when no activity
        // resolves, so the fallbacks below run.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Only a market-scheme store is registered, so the PDF intent still finds no viewer.
        register(activity.getPackageManager(), "store", market);

        // No PDF viewer at all: the Adobe Reader dialog offers the store.
        itemAt(dashboard, 0).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store page for the reader's package.
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"), shadowOf(activity).getNextStartedActivity().getData());

        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("content");
        pdf.addDataType("application/pdf");
        register(activity.getPackageManager(), "viewer", pdf);
        // 114 items: the first 112 are the documents checked here, and the other two open audio
        // players.
        assertEquals(114, dashboard.getAdapter().getItemCount());
        for (int i = 0; i < 112; i++) {
            View item = itemAt(dashboard, i);
            String name = activity.getString(MainActivity.ITEMS[i].label);
            assertEquals(name, ((TextView) item).getText().toString());
            item.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = started.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS", uri.getAuthority());
            // Each document is offered from the app's own provider under /files/ with its label as
            // file name, and its bytes in the files folder equal the asset of that name.
            assertEquals("/files/" + name, uri.getPath());
            assertArrayEquals(read(activity.getAssets().open(name)), read(new FileInputStream(new File(activity.getFilesDir(), name))));
        }
    }

    /**
     * The qualifiers give a screen 360 dp wide at xhdpi, 2 px per dp, so 720 px.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void gridAdaptsItsColumnsToTheWidthItGets() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        FrameLayout root = new FrameLayout(activity);
        // 1280 px is wider than the 720 px screen, so the grid's own width, not the screen's, sets
        // the columns.
        root.addView(grid, new FrameLayout.LayoutParams(1280, 400));
        activity.setContentView(root);
        idle();
        // Screen 720 px wide with 2 columns wants 360 px columns: 1280 px fits 4 of 320 best.
        assertEquals(4, layout.getSpanCount());
        // Attached again, it starts once more from the 2 columns it was given.
        root.removeView(grid);
        root.addView(grid, new FrameLayout.LayoutParams(1280, 400));
        idle();
        assertEquals(4, layout.getSpanCount());
    }

    @Test
    public void detachingTheDashboardDropsItsAdapter() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView dashboard = activity.findViewById(R.id.dashboard);
        assertNotNull(dashboard.getAdapter());
        ((ViewGroup) dashboard.getParent()).removeView(dashboard);
        assertNull(dashboard.getAdapter());
    }
}
