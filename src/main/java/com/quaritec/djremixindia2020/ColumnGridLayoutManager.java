/*
 * A grid layout manager that can raise its column count to fit the RecyclerView's actual width,
 * aiming for columns about as wide as the screen width divided by the requested span count. The
 * span count is recomputed when the manager is attached to a window; if the view has no width yet,
 * a one-shot global layout listener recomputes it after the next layout pass. The view is held
 * weakly and cleared on detach, so computeSpanCount falls back to the requested count when no view
 * is attached.
 */
package com.quaritec.djremixindia2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the count last given to setSpanCount, and is the requested count fed back into
     * computeSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove this global layout listener; before API 16 only the deprecated
            // removeGlobalOnLayoutListener() is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Now we can measure the view's width
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Needs desiredColumnCount > 0, since it divides by it. Example: screen 1080 with 3 columns
     * gives a target of 360; on a 1600-wide view, 3, 4, 5 and 6 columns give widths 533, 400, 320
     * and 266 with distances 173, 40, 40 and 94, so 4 is returned, because a tie keeps the smaller
     * count.
     */
    protected final int computeSpanCount(int desiredColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return desiredColumnCount;
        }

        /*
         * The recycler's width is zero until it has been laid out.
         */
        if (recyclerView.getWidth() == 0) {
            // Recompute the span count once a layout pass has given the view its width.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return desiredColumnCount;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.useDynamicColumns(context)) {
            return desiredColumnCount;
        }

        int width = recyclerView.getWidth();

        // Try increasing column counts and keep the one whose column width is closest to
        // the desired width, stopping as soon as the distance grows again.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int desiredColumnWidth = screenWidth / desiredColumnCount;

        int bestColumnCount = desiredColumnCount;

        int lastColumnWidthDistance = Integer.MAX_VALUE;

        // At most nine counts are tried, from desiredColumnCount up to desiredColumnCount + 8.
        for (int i = 0; i < 9; i++) {
            int columnCount = desiredColumnCount + i;
            int columnWidth = width / columnCount;
            int distance = Math.abs(columnWidth - desiredColumnWidth);

            if (distance < lastColumnWidthDistance) {
                bestColumnCount = columnCount;
                lastColumnWidthDistance = distance;
            } else {
                if (distance > lastColumnWidthDistance) {
                    return bestColumnCount;
                }
            }
        }

        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
