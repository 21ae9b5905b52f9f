/*
 * Adapts a grid's column count to the width of its RecyclerView. The count given to setSpanCount
 * is kept as a base, and on attach computeSpanCount may raise it so each column's width lands near
 * a target derived from that base. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. It hands the result straight to the superclass, leaving
 * the base unchanged.
 */
package com.quatelin.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a view alive; it is empty until attach and is
     * cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Mirrors the span count set through setSpanCount. Adapted counts go straight to the
     * superclass, so this stays the base that they are computed from.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the count unchanged when no view is attached, when the view has no width yet, or
     * when DisplayUtils says columns should not adapt. Example: a target grid width of 1200 and a
     * base of 3 give a target column of 400. On a 2000 pixel wide view, 3, 4, 5 and 6 columns give
     * widths 666, 500, 400 and 333, with diffs 266, 100, 0 and 67, so the loop stops at 6 and
     * returns 5.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // The listener recomputes once layout has given the view a width.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            final int targetItemSize = DisplayUtils.getTargetGridWidth(context) / spanCount;
            final int availableSpace = recyclerView.getWidth();

            // try up to nine larger span counts and keep the one whose column width is closest to the target
            int newSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int i = 0, deltaSpan = 9; i < deltaSpan; ++i) {
                int iterationSpanCount = spanCount + i;
                int iterationDiff = Math.abs((availableSpace / iterationSpanCount) - targetItemSize);
                // On a tie the smaller count is kept and the loop goes on.
                if (iterationDiff < lastDiff) {
                    lastDiff = iterationDiff;
                    newSpanCount = iterationSpanCount;
                } else {
                    // the difference grows again, so more columns won't get closer
                    if (iterationDiff > lastDiff) {
                        break;
                    }
                }
            }
            return newSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // This starts from the span count last set, never from an adapted value.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later computations return the base count unchanged.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing so each registration fires only once;
            // below Jelly Bean the older removal method is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Reads the outer base field and calls the superclass directly, so the adapted value
            // does not overwrite the base.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }
}
