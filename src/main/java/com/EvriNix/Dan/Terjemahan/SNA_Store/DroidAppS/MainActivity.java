/*
 * Shows a grid of buttons built from the static ITEMS table and runs the matching item's action
 * when one is clicked. Each Item pairs a string resource for its label with an Opener. The adapter
 * maps a grid position straight to ITEMS[position], so the table's order is the on-screen order
 * and its length is the item count. Most openers create a new document object and call its
 * runIntent with the context; the last two start the audio player activities with explicit
 * intents.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/** The launcher: a dashboard with one item for each bundled document and each audio player. */
public class MainActivity extends AppCompatActivity {

    /**
     * The action behind a dashboard item. The dashboard passes MainActivity as the context, so an
     * opener can start an activity without adding a new-task flag.
     */
    interface Opener {
        void open(Context context);
    }

    /**
     * Pairs a label with an action and never changes. An item holds no position of its own; its
     * index in ITEMS is its place in the grid.
     */
    static final class Item {
        /**
         * A string resource id, not text. setText(int) resolves it when the item is bound, so the
         * label follows the device's language.
         */
        final int label;
        /**
         * Invoked on every click, so tapping an item again runs its action again.
         */
        final Opener opener;

        Item(int label, Opener opener) {
            this.label = label;
            this.opener = opener;
        }
    }

    /**
     * Every dashboard entry, in display order. Adding an entry needs only a new Item here, because
     * the adapter reads ITEMS.length and indexes by position. Each lambda builds a fresh object
     * per click. The label id and the class in the lambda are written separately, so a mismatched
     * pair still compiles and shows one label while opening something else.
     */
    static final Item[] ITEMS = {
            new Item(R.string.Pdf24308_pdf, c -> new Pdf24308().runIntent(c)),
            new Item(R.string.Pdf24309_pdf, c -> new Pdf24309().runIntent(c)),
            new Item(R.string.Pdf24312_pdf, c -> new Pdf24312().runIntent(c)),
            new Item(R.string.Pdf24313_pdf, c -> new Pdf24313().runIntent(c)),
            new Item(R.string.Pdf24314_pdf, c -> new Pdf24314().runIntent(c)),
            new Item(R.string.Pdf24315_pdf, c -> new Pdf24315().runIntent(c)),
            new Item(R.string.Pdf24316_pdf, c -> new Pdf24316().runIntent(c)),
            new Item(R.string.Pdf24317_pdf, c -> new Pdf24317().runIntent(c)),
            new Item(R.string.Pdf24318_pdf, c -> new Pdf24318().runIntent(c)),
            new Item(R.string.Pdf24319_pdf, c -> new Pdf24319().runIntent(c)),
            new Item(R.string.Pdf24320_pdf, c -> new Pdf24320().runIntent(c)),
            new Item(R.string.Pdf24321_pdf, c -> new Pdf24321().runIntent(c)),
            new Item(R.string.Pdf24322_pdf, c -> new Pdf24322().runIntent(c)),
            new Item(R.string.Pdf24323_pdf, c -> new Pdf24323().runIntent(c)),
            new Item(R.string.Pdf24324_pdf, c -> new Pdf24324().runIntent(c)),
            new Item(R.string.Pdf24325_pdf, c -> new Pdf24325().runIntent(c)),
            new Item(R.string.Pdf24326_pdf, c -> new Pdf24326().runIntent(c)),
            new Item(R.string.Pdf24327_pdf, c -> new Pdf24327().runIntent(c)),
            new Item(R.string.Pdf24328_pdf, c -> new Pdf24328().runIntent(c)),
            new Item(R.string.Pdf24329_pdf, c -> new Pdf24329().runIntent(c)),
            new Item(R.string.Pdf24330_pdf, c -> new Pdf24330().runIntent(c)),
            new Item(R.string.Pdf24331_pdf, c -> new Pdf24331().runIntent(c)),
            new Item(R.string.Pdf24332_pdf, c -> new Pdf24332().runIntent(c)),
            new Item(R.string.Pdf24333_pdf, c -> new Pdf24333().runIntent(c)),
            new Item(R.string.Pdf24334_pdf, c -> new Pdf24334().runIntent(c)),
            new Item(R.string.Pdf24335_pdf, c -> new Pdf24335().runIntent(c)),
            new Item(R.string.Pdf24336_pdf, c -> new Pdf24336().runIntent(c)),
            new Item(R.string.Pdf24337_pdf, c -> new Pdf24337().runIntent(c)),
            new Item(R.string.Pdf24338_pdf, c -> new Pdf24338().runIntent(c)),
            new Item(R.string.Pdf24339_pdf, c -> new Pdf24339().runIntent(c)),
            new Item(R.string.Pdf24340_pdf, c -> new Pdf24340().runIntent(c)),
            new Item(R.string.Pdf24341_pdf, c -> new Pdf24341().runIntent(c)),
            new Item(R.string.Pdf24342_pdf, c -> new Pdf24342().runIntent(c)),
            new Item(R.string.Pdf24343_pdf, c -> new Pdf24343().runIntent(c)),
            new Item(R.string.Pdf24344_pdf, c -> new Pdf24344().runIntent(c)),
            new Item(R.string.Pdf24345_pdf, c -> new Pdf24345().runIntent(c)),
            new Item(R.string.Pdf24346_pdf, c -> new Pdf24346().runIntent(c)),
            new Item(R.string.Pdf24347_pdf, c -> new Pdf24347().runIntent(c)),
            new Item(R.string.Pdf24348_pdf, c -> new Pdf24348().runIntent(c)),
            new Item(R.string.Pdf24349_pdf, c -> new Pdf24349().runIntent(c)),
            new Item(R.string.Pdf24350_pdf, c -> new Pdf24350().runIntent(c)),
            new Item(R.string.Pdf24351_pdf, c -> new Pdf24351().runIntent(c)),
            new Item(R.string.Pdf24352_pdf, c -> new Pdf24352().runIntent(c)),
            new Item(R.string.Pdf24353_pdf, c -> new Pdf24353().runIntent(c)),
            new Item(R.string.Pdf24354_pdf, c -> new Pdf24354().runIntent(c)),
            new Item(R.string.Pdf24355_pdf, c -> new Pdf24355().runIntent(c)),
            new Item(R.string.Pdf24356_pdf, c -> new Pdf24356().runIntent(c)),
            new Item(R.string.Pdf24357_pdf, c -> new Pdf24357().runIntent(c)),
            new Item(R.string.Pdf24358_pdf, c -> new Pdf24358().runIntent(c)),
            new Item(R.string.Pdf24359_pdf, c -> new Pdf24359().runIntent(c)),
            new Item(R.string.Pdf24360_pdf, c -> new Pdf24360().runIntent(c)),
            new Item(R.string.Pdf24361_pdf, c -> new Pdf24361().runIntent(c)),
            new Item(R.string.Pdf24362_pdf, c -> new Pdf24362().runIntent(c)),
            new Item(R.string.Pdf24363_pdf, c -> new Pdf24363().runIntent(c)),
            new Item(R.string.Pdf24364_pdf, c -> new Pdf24364().runIntent(c)),
            new Item(R.string.Pdf24365_pdf, c -> new Pdf24365().runIntent(c)),
            new Item(R.string.Pdf24366_pdf, c -> new Pdf24366().runIntent(c)),
            new Item(R.string.Pdf24367_pdf, c -> new Pdf24367().runIntent(c)),
            new Item(R.string.Pdf24368_pdf, c -> new Pdf24368().runIntent(c)),
            new Item(R.string.Pdf24369_pdf, c -> new Pdf24369().runIntent(c)),
            new Item(R.string.Pdf24370_pdf, c -> new Pdf24370().runIntent(c)),
            new Item(R.string.Pdf24371_pdf, c -> new Pdf24371().runIntent(c)),
            new Item(R.string.Pdf24373_pdf, c -> new Pdf24373().runIntent(c)),
            new Item(R.string.Pdf24374_pdf, c -> new Pdf24374().runIntent(c)),
            new Item(R.string.Pdf24375_pdf, c -> new Pdf24375().runIntent(c)),
            new Item(R.string.Pdf24376_pdf, c -> new Pdf24376().runIntent(c)),
            new Item(R.string.Pdf24377_pdf, c -> new Pdf24377().runIntent(c)),
            new Item(R.string.Pdf24378_pdf, c -> new Pdf24378().runIntent(c)),
            new Item(R.string.Pdf24379_pdf, c -> new Pdf24379().runIntent(c)),
            new Item(R.string.Pdf24380_pdf, c -> new Pdf24380().runIntent(c)),
            new Item(R.string.Pdf24381_pdf, c -> new Pdf24381().runIntent(c)),
            new Item(R.string.Pdf24382_pdf, c -> new Pdf24382().runIntent(c)),
            new Item(R.string.Pdf24383_pdf, c -> new Pdf24383().runIntent(c)),
            new Item(R.string.Pdf24384_pdf, c -> new Pdf24384().runIntent(c)),
            new Item(R.string.Pdf24385_pdf, c -> new Pdf24385().runIntent(c)),
            new Item(R.string.Pdf24386_pdf, c -> new Pdf24386().runIntent(c)),
            new Item(R.string.Pdf24387_pdf, c -> new Pdf24387().runIntent(c)),
            new Item(R.string.Pdf24388_pdf, c -> new Pdf24388().runIntent(c)),
            new Item(R.string.Pdf24389_pdf, c -> new Pdf24389().runIntent(c)),
            new Item(R.string.Pdf24390_pdf, c -> new Pdf24390().runIntent(c)),
            new Item(R.string.Pdf24391_pdf, c -> new Pdf24391().runIntent(c)),
            new Item(R.string.Pdf24392_pdf, c -> new Pdf24392().runIntent(c)),
            new Item(R.string.Pdf24393_pdf, c -> new Pdf24393().runIntent(c)),
            new Item(R.string.Pdf24394_pdf, c -> new Pdf24394().runIntent(c)),
            new Item(R.string.Pdf24395_pdf, c -> new Pdf24395().runIntent(c)),
            new Item(R.string.Pdf24396_pdf, c -> new Pdf24396().runIntent(c)),
            new Item(R.string.Pdf24397_pdf, c -> new Pdf24397().runIntent(c)),
            new Item(R.string.Pdf24398_pdf, c -> new Pdf24398().runIntent(c)),
            new Item(R.string.Pdf24399_pdf, c -> new Pdf24399().runIntent(c)),
            new Item(R.string.Pdf24400_pdf, c -> new Pdf24400().runIntent(c)),
            new Item(R.string.Pdf24401_pdf, c -> new Pdf24401().runIntent(c)),
            new Item(R.string.Pdf24402_pdf, c -> new Pdf24402().runIntent(c)),
            new Item(R.string.Pdf24403_pdf, c -> new Pdf24403().runIntent(c)),
            new Item(R.string.Pdf24404_pdf, c -> new Pdf24404().runIntent(c)),
            new Item(R.string.Pdf24405_pdf, c -> new Pdf24405().runIntent(c)),
            new Item(R.string.Pdf24406_pdf, c -> new Pdf24406().runIntent(c)),
            new Item(R.string.Pdf24407_pdf, c -> new Pdf24407().runIntent(c)),
            new Item(R.string.Pdf24408_pdf, c -> new Pdf24408().runIntent(c)),
            new Item(R.string.Pdf24409_pdf, c -> new Pdf24409().runIntent(c)),
            new Item(R.string.Pdf24410_pdf, c -> new Pdf24410().runIntent(c)),
            new Item(R.string.Pdf24411_pdf, c -> new Pdf24411().runIntent(c)),
            new Item(R.string.Pdf24412_pdf, c -> new Pdf24412().runIntent(c)),
            new Item(R.string.Pdf24413_pdf, c -> new Pdf24413().runIntent(c)),
            new Item(R.string.Pdf24414_pdf, c -> new Pdf24414().runIntent(c)),
            new Item(R.string.Pdf24415_pdf, c -> new Pdf24415().runIntent(c)),
            new Item(R.string.Pdf24416_pdf, c -> new Pdf24416().runIntent(c)),
            new Item(R.string.Pdf24417_pdf, c -> new Pdf24417().runIntent(c)),
            new Item(R.string.Pdf24418_pdf, c -> new Pdf24418().runIntent(c)),
            new Item(R.string.Pdf24419_pdf, c -> new Pdf24419().runIntent(c)),
            new Item(R.string.Pdf24420_pdf, c -> new Pdf24420().runIntent(c)),
            new Item(R.string.Pdf24421_pdf, c -> new Pdf24421().runIntent(c)),
            new Item(R.string.Pdf24422_pdf, c -> new Pdf24422().runIntent(c)),
            new Item(R.string.audioplayer_title, c -> c.startActivity(new Intent(c, AudioplayerActivity.class))),
            new Item(R.string.audioplayer_1597858168_b8d1bf2841_title,
                    c -> c.startActivity(new Intent(c, Audioplayer_1597858168_b8d1bf2841.class))),
    };

    /**
     * Builds the dashboard each time the activity is created. Nothing is kept in
     * savedInstanceState, because the grid is rebuilt from ITEMS.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById. Before the layout is set there is no dashboard view to
        // find, and the next line would fail on null.
        setContentView(R.layout.activity_main);
        RecyclerView dashboard = findViewById(R.id.dashboard);
        // The column count comes from an integer resource, so resource qualifiers can give a
        // different count, for example on wider screens, without code changes.
        dashboard.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
        // An anonymous adapter over ITEMS. It keeps no state of its own, so every bind reads
        // straight from the static table.
        dashboard.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                // Inflating with attachToRoot false lets RecyclerView attach the view itself while
                // the parent still supplies layout params.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // position runs from 0 to getItemCount() - 1, so it is always a valid ITEMS index.
                // The root of the dashboard_item layout must be a TextView, or the cast on the
                // next line fails.
                final Item item = ITEMS[position];
                ((TextView) holder.itemView).setText(item.label);
                // Holders are recycled across positions, so the listener is set again on every
                // bind, and it captures the item now shown rather than one the holder showed
                // before. MainActivity.this is passed because the clicked view's context need not
                // be the activity.
                holder.itemView.setOnClickListener(v -> item.opener.open(MainActivity.this));
            }

            @Override
            public int getItemCount() {
                // The table alone fixes the grid size. Nothing adds or removes items, so no change
                // notifications are needed.
                return ITEMS.length;
            }
        });
    }
}
