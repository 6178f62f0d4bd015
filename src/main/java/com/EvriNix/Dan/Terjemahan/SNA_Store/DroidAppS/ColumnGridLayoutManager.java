/*
 * A grid layout manager whose column count can grow beyond the requested one to fit the
 * RecyclerView's width. The requested count is kept as a base in spanCount. Each time the manager
 * is attached, computeSpanCount derives the count actually used from that base. If the view has
 * not been laid out yet, a one-shot global layout listener repeats the computation afterwards.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The column count asked for by callers; the grid may show more columns, as computed from it.
     */
    protected int spanCount;

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns columnCount unchanged when the view is detached or not yet laid out, or when
     * adaptive columns are off. Otherwise it returns the count from columnCount to columnCount + 8
     * whose column width comes nearest to the screen width divided by columnCount.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return columnCount;

        // A width of 0 means no layout has happened yet; the listener recomputes once it has.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;

            // Try up to 9 extra columns and stop once the column width starts moving away from the desired one
            int span = columnCount;
            int lastAbs = Integer.MAX_VALUE;
            int minAbs = lastAbs;
            // Example: with columnCount 2, a screen 1080 wide (desired column width 540) and a
            // view 2000 wide, 2 columns miss by 460, 3 by 126, 4 by 40, and 5 by 140, which is
            // worse than the last try, so the loop stops and returns 4.
            for (int i = 0; i < 9; i++) {
                int spanCount = columnCount + i;
                int calculatedColumnWidth = width / spanCount;
                int abs = Math.abs(calculatedColumnWidth - desiredColumnWidth);

                if (abs < minAbs) {
                    minAbs = abs;
                    span = spanCount;
                } else if (abs > lastAbs) {
                    break;
                }
                lastAbs = abs;
            }
            return span;
        } else {
            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Adapts the stored base count to the view just attached.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Without a view, later computations fall back to the base count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stored as the column count that later recomputations start from. They set the adapted
        // count through super, so it never becomes the base.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself before recomputing, so it acts after one layout only, and applies the
         * result through super so the stored base is kept.
         */
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener is only available from API 16 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }
}
