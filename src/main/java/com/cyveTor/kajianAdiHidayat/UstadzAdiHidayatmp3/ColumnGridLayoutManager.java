package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, may raise the span count so each column stays close to the
 * screen width divided by the default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the default unchanged when the manager is detached, the width is still 0, or the
     * device is not a tablet. defaultSpanCount must be above 0 because it is used as a divisor.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int updatedSpanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // If the RecyclerView width hasn't been
            // calculated yet, set up a global layout
            // listener to wait for the width.
            if (recyclerView.getWidth() == 0) {
                // Wait for the RecyclerView width to be
                // > 0 before calculating the number of
                // columns.
                recyclerView
                        .getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new SpanCountUpdater(
                                        recyclerView));
            } else {
                // On tablets, try span counts starting from the default one
                // and pick the one whose column width is closest to the
                // screen width divided by the default span count.
                Context context = recyclerView.getContext();
                if (ThemeAttrs.isTablet(context)) {
                    int availWidth = recyclerView.getWidth();
                    // Example: a 1200 screen with 3 spans gives 400. With an available width of
                    // 1000, 3 spans gives 333 (diff 67) and 4 spans gives 250 (diff 150, which is
                    // larger), so the loop stops and keeps 3.
                    int desiredColumnWidth = ThemeAttrs.getScreenWidth(context) / defaultSpanCount;
                    // Tries at most nine counts: the default through the default plus 8.
                    int spanCountsToTry = 9;
                    int foundDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;
                    int spanCount = defaultSpanCount;
                    int bestSpanCount = defaultSpanCount;
                    int columnWidth, widthDiff;
                    for (int i = 0; i < spanCountsToTry; i++) {
                        spanCount = defaultSpanCount + i;
                        columnWidth = availWidth / spanCount;
                        widthDiff = Math.abs(columnWidth - desiredColumnWidth);
                        if (widthDiff < foundDiff) {
                            foundDiff = widthDiff;
                            bestSpanCount = spanCount;
                        } else if (widthDiff > prevDiff) {
                            break; // as soon as diff begins to grow we stop
                        }
                        prevDiff = widthDiff;
                    }
                    updatedSpanCount = bestSpanCount;
                }
            }
        }
        return updatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The computed count is not stored in spanCount: each attach starts from the count given.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name before Jelly Bean. The listener removes
            // itself first so it fires only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Trigger the computation of the column count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
