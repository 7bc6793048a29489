/*
 * Grid layout manager that, once attached to a recycler view, raises its span count so columns on
 * multi-column devices come close to the width the whole screen would give at the requested count.
 * The requested count stays in spanCount and each computation starts from it, while computed
 * counts go straight to the superclass. When the view has no width yet, a one-shot layout listener
 * reruns the computation after layout.
 */
package com.MiraLor.JustinBieber.OfflineSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A column grid layout manager (with auto span computation).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it is empty before attach and after
     * detach, and then computeSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int oldSpanCount) {
        final RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return oldSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Recompute once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return oldSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (DeviceUtils.isMultiColumnDevice(context)) {
            final int rvWidth = recyclerView.getWidth();
            // The target is the column width the full screen gets at the requested count. Example:
            // screen 1200 at count 3 gives 400; a view 2000 wide scores 666, 500 and 400 for spans
            // 3 to 5, then 333 at 6 moves away, so the loop breaks and 5 is returned. Spans below
            // the requested count are never tried.
            final int targetColumnWidth = DeviceUtils.getScreenWidth(context) / oldSpanCount;
            int columnWidthDiff = Integer.MAX_VALUE;
            int bestSpanCount = oldSpanCount;
            int lastColumnWidthDiff = Integer.MAX_VALUE;

            for (int spanIndex = oldSpanCount; spanIndex < oldSpanCount + 9; spanIndex++) {
                final int columnWidth = rvWidth / spanIndex;
                final int currentColumnWidthDiff = Math.abs(columnWidth - targetColumnWidth);
                if (currentColumnWidthDiff < columnWidthDiff) {
                    bestSpanCount = spanIndex;
                    columnWidthDiff = currentColumnWidthDiff;
                } else if (currentColumnWidthDiff > lastColumnWidthDiff) {
                    // Stop as soon as the column width diverges from the target column width
                    break;
                }
                lastColumnWidthDiff = currentColumnWidthDiff;
            }
            return bestSpanCount;
        }
        return oldSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set before computing, because computeSpanCount reads the view through this reference.
        this.recyclerRef = new WeakReference<>(recyclerView);

        // spanCount keeps the count asked for, the base of each computation; only the grid gets
        // the computed one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count, and computed counts skip this override by calling
        // super.setSpanCount.
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the recycler view has been laid out,
     * so that its width is known.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
            // deprecated name; removing first makes the listener fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
