package com.brarovio.alluarjun.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager GridLayoutManager} implementation that
 * automatically adjusts the span count based on the RecyclerView size. It attempts to find closest
 * span count that matches the intended per column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Without an attached view, the requested count is returned unchanged. With zero width, a
     * layout listener is added to recompute once the view is measured.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isWideScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a screen 1200 px wide with spanCount 3 gives 400 px. A 1000 px view then
            // tries 1, 2, 3 and so on for the count whose column width is closest to 400, which is
            // 3 at 333 px, delta 67; a 600 px view gets 2 at 300 px, delta 100.
            int intendedColumnWidth =
                    DisplayUtils.getScreenWidth(context) / spanCount;
            int closestSpanCount = spanCount;
            int closestRemainderDelta = Integer.MAX_VALUE;
            int previousRemainderDelta = Integer.MAX_VALUE;
            for (int i = 1 - spanCount; i < 9; ++i) {
                int currentSpanCount = spanCount + i;
                int remainderDelta = Math.abs(
                        (recyclerViewWidth / currentSpanCount) - intendedColumnWidth);
                if (remainderDelta < closestRemainderDelta) {
                    closestRemainderDelta = remainderDelta;
                    closestSpanCount = currentSpanCount;
                } else if (remainderDelta > previousRemainderDelta) {
                    return closestSpanCount;
                }
                previousRemainderDelta = remainderDelta;
            }
            return closestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // this.spanCount holds the count given to the constructor until setSpanCount changes it;
        // the fitted count goes to super only, so attaching again starts from the same count.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ViewLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name. The listener is removed first so it fires only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
