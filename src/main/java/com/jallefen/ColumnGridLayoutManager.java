/*
 * A GridLayoutManager that, on large screens, picks the column count from the RecyclerView's width
 * so each column comes close to the width the starting count would give across the whole screen.
 * It recomputes when attached to a window; if the view has no width yet, a one-shot global layout
 * listener recomputes after the first layout. Other screens keep the count given at construction.
 */
package com.jallefen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive; while it is empty,
     * calculateSpanCount returns the initial count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected final class GlobalLayoutUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutUpdater(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs once per registration; the older
                // removal method is used below Jelly Bean, where the newer one does not exist.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int newSpanCount = calculateSpanCount(initialSpanCount);
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(newSpanCount);
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * The count given at construction, the base for each recalculation.
     */
    protected final int initialSpanCount;

    /**
     * Tracks the last value passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The search only goes upward from the initial count, so it never returns fewer columns.
     * Example: screen width 1200 and initial count 2 give a desired width of 600; for an
     * 1800-pixel RecyclerView, 2 columns give 900 (delta 300), 3 give 600 (delta 0, best) and 4
     * give 450 (delta 150, larger than the last), which stops the loop and returns 3.
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        int bestSpanCount;

        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            bestSpanCount = initialSpanCount;
        } else {
            int recyclerViewWidth = rv.getWidth();
            if (recyclerViewWidth == 0) {
                bestSpanCount = initialSpanCount;
                // Width 0 means the view has not been laid out yet, so the initial count is used
                // until the listener recomputes.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutUpdater(rv));
            } else {
                Context context = rv.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
                    bestSpanCount = initialSpanCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int lastDelta = Integer.MAX_VALUE;
                    // Try up to nine span counts, stopping once the column width moves away from the desired one
                    for (int spanCount = initialSpanCount; spanCount < initialSpanCount + 9; ++spanCount) {
                        int cellWidth = recyclerViewWidth / spanCount;
                        int delta = Math.abs(cellWidth - desiredColumnWidth);
                        if (delta < bestDelta) {
                            bestSpanCount = spanCount;
                            bestDelta = delta;
                        } else if (delta > lastDelta) {
                            break;
                        }
                        lastDelta = delta;
                    }
                } else {
                    bestSpanCount = initialSpanCount;
                }
            }
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int newSpanCount = calculateSpanCount(initialSpanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count last applied, including counts set later by the layout listener.
        this.spanCount = spanCount;
    }
}
