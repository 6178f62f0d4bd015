/*
 * Drives MainActivity and then each of the last two dashboard items' player activities under
 * Robolectric with native graphics, printing to standard output what a user would see.
 * AudioService and AudioCacheService are registered on one Device before any activity starts. The
 * same Device is later polled to wait for asynchronous playlist and lyrics loading. Screenshots
 * are written under target/.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as the launcher would: prints the dashboard's items and
 * saves a screenshot to target/dashboard.png, then opens each audio player from the dashboard,
 * prints its tracks and plays the first, with its lyrics, from the audio host (scripts/start.sh
 * serves the stand-in). Run by the README's start command; no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void save(View screen, String file) throws Exception {
        // The bitmap takes the view's current size, so the view must already be laid out; a width
        // or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    @Test
    public void start() throws Exception {
        Device device = new Device();
        device.service(AudioService.class);
        device.service(AudioCacheService.class);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs work posted during setup before the dashboard's adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView dashboard = activity.findViewById(R.id.dashboard);
        RecyclerView.Adapter adapter = dashboard.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder for every position prints all items, including ones
            // not on screen; each itemView is cast to TextView, so any other view type throws
            // ClassCastException.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(dashboard, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println((i + 1) + ". " + ((TextView) holder.itemView).getText());
        }
        save(activity.getWindow().getDecorView(), "target/dashboard.png");

        // Only the last two items are opened; with 5 items the loop visits indexes 3 and 4. This
        // relies on MainActivity.ITEMS being in the same order as the adapter.
        for (int item = adapter.getItemCount() - 2; item < adapter.getItemCount(); item++) {
            MainActivity.ITEMS[item].opener.open(activity);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The activity class is taken from the started intent and cast to an
            // AudioplayerActivity subclass. It is built with that intent so its extras reach the
            // player.
            AudioplayerActivity player = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(AudioplayerActivity.class), started).setup().get();
            ListView tracks = player.findViewById(R.id.tracks);
            // The track list is filled asynchronously, so the loop waits until an adapter is set.
            device.runUntil("the playlist", () -> tracks.getAdapter() != null);
            System.out.println(player.getTitle() + ":");
            for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + tracks.getAdapter().getItem(i));
            }
            // Clicking row 0 starts playback of the first track, which is what makes the lyrics
            // load.
            shadowOf(tracks).performItemClick(0);
            TextView lyrics = player.findViewById(R.id.lyrics);
            device.runUntil("the lyrics", () -> lyrics.getText().length() > 0);
            System.out.println("  Playing: " + device.service(AudioService.class).getCurrentTrack().path);
            System.out.println("  Lyrics: " + lyrics.getText());
            // getShortClassName returns ".X" for a class in the app's package, and substring(1)
            // drops the dot, so ".AudioplayerActivity" becomes target/AudioplayerActivity.png.
            save(player.getWindow().getDecorView(), "target/" + started.getComponent().getShortClassName().substring(1) + ".png");
        }
    }
}
