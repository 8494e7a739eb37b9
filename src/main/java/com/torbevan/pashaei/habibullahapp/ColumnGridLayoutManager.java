package com.torbevan.pashaei.habibullahapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape this grid raises the column count so each column stays close to the width it would
 * have at the base count across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * The weak reference does not hold the view, and detaching clears it.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns baseSpanCount unchanged when no view is attached or the layout is in portrait.
     * baseSpanCount must be positive, since it divides the screen width.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        int newSpanCount = baseSpanCount;

        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            // A view not yet laid out has width 0, so the count is computed again from a one-shot
            // layout listener.
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ColumnLayoutListener(rv));
            } else {
                final int MAX_TRIES = 9;

                Context context = rv.getContext();
                if (DisplayUtils.isLandscape(context)) {
                    int rvWidth = rv.getWidth();
                    // Pick the column count whose column width comes closest to the
                    // screen width divided by the base column count; stop once the
                    // difference starts growing again.
                    int idealColWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
                    int diff = Integer.MAX_VALUE;
                    int prevDiff = Integer.MAX_VALUE;
                    // At most nine counts are tried, from baseSpanCount to baseSpanCount+8.
                    for (int i = 0; i < MAX_TRIES; i++) {
                        int trySpanCount = baseSpanCount + i;
                        int tryColWidth = rvWidth / trySpanCount;
                        // Example: screen 1920, base 3, view 1800. The ideal width is 640, so 3
                        // columns give diff 40 and 4 columns give diff 190. The loop stops and
                        // keeps 3.
                        int tryDiff = Math.abs(tryColWidth - idealColWidth);
                        if (tryDiff < diff) {
                            diff = tryDiff;
                            newSpanCount = trySpanCount;
                        } else if (tryDiff > prevDiff) {
                            break;
                        }
                        prevDiff = tryDiff;
                    }
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        // spanCount holds the last value passed to setSpanCount, the base count. The adjusted count
        // goes to the superclass alone, so the base stays.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

                /**
                 * Recomputes the span count once the view has been laid out.
                 */
                @Override
                public final void onGlobalLayout() {
                    RecyclerView rv = this.recyclerView;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener removes itself first, so each registration recomputes only
                        // once. The older method name serves API levels below 16.
                        rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
                }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field keeps this base count for computeSpanCount and the layout listener.
        this.spanCount = spanCount;
    }
}
