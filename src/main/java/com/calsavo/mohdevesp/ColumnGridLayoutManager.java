/*
 * A grid layout manager that, on large screens, raises the column count so that each column in the
 * RecyclerView comes close to the screen width divided by the base span count. The count is
 * computed when the manager is attached. If the view has not been measured yet, a one-shot global
 * layout listener recomputes it and applies it once a width exists. Detaching clears the weak
 * reference, and without a view the base count is used as is.
 */
package com.calsavo.mohdevesp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the value most recently applied through setSpanCount.
     */
    protected int spanCount;
    /**
     * The count passed to the constructor, which each recalculation starts from.
     */
    protected final int baseSpanCount;
    /**
     * Weak, so the manager does not keep the view alive; it holds null while the manager is
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tries spanCount through spanCount+8 and never returns fewer columns than it was given. With
     * spanCount 2 on a 1200-pixel screen the target is 600. A 2400-pixel view gives diffs of 600,
     * 200, 0 and then 120, which is worse than 0, so the search stops and returns 4.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Each call made while the width is 0 adds another listener; each listener removes
            // itself after firing once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        } else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                // Large enough--use ideal column width
                final int rvWidth = recyclerView.getWidth();
                final int screenWidth = DisplayUtils.getScreenWidth(context);
                final int targetWidth = screenWidth / spanCount;
                final int maxColumns = 9;
                int calculatedSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                int diff;
                for (int i = 0; i < maxColumns; i++) {
                    int spanNum = spanCount + i;
                    int maybeWidth = rvWidth / spanNum;
                    diff = Math.abs(maybeWidth - targetWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        calculatedSpanCount = spanNum;
                    } else if (diff > lastDiff) {
                        // The difference got worse, assume it will continue to do so, and
                        // stop looking here.
                        break;
                    }
                    lastDiff = diff;
                }
                return calculatedSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires only once; older platforms use the
            // deprecated method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Applied through the view's current layout manager, so the override below also
            // updates spanCount.
            layoutManager.setSpanCount(calculateSpanCount(baseSpanCount));
        }
    }

}
