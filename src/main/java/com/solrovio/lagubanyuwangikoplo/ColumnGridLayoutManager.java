/*
 * Grid layout manager that replaces the requested span count with the count whose column width
 * comes closest to a target width from LayoutHelper, but only when LayoutHelper.isVerticalGrid
 * holds. The recount happens when the manager is attached to a RecyclerView. If the view has not
 * been measured yet, a one-time global layout listener runs it after layout. requestedSpanCount
 * keeps the caller's value as the base, and computed counts go straight to super.setSpanCount so
 * they never overwrite it.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Instantiable implementation of {@link GridLayoutManager} that automatically adjusts the number
 * of columns according to the current width and the intended column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count last passed to setSpanCount, used as the base for every recount.
     */
    protected int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The width is only known once attached, so the span count is recomputed here. The
        // computed count goes to super, so requestedSpanCount stays the base.
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Example: with a width of 1080, an intended grid width of 720 and a base of 2, the target
     * column is 360. Two spans give 540 (distance 180), three give 360 (distance 0) and four give
     * 270 (distance 90, larger than the last one), so 3 is returned. At most nine counts are
     * tried, from base to base + 8.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        final RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return baseSpanCount;
        } else if (view.getWidth() == 0) {
            // view has not even been measured
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(view));
            return baseSpanCount;
        }
        final Context context = view.getContext();
        if (LayoutHelper.isVerticalGrid(context)) {
            final int columnWidth = view.getWidth();
            final int intendedColumnWidth = LayoutHelper.getIntendedGridWidth(context)/baseSpanCount;
            int resultSpanCount=baseSpanCount;
            int closestDistance=Integer.MAX_VALUE;
            int lastColumnWidthDistance = Integer.MAX_VALUE;
            for(int spanCount=baseSpanCount,max=spanCount+9;spanCount<max;++spanCount) {
                final int childWidth = columnWidth/spanCount;
                final int distance = Math.abs(childWidth - intendedColumnWidth);
                if(distance<closestDistance) {
                    closestDistance=distance;
                    resultSpanCount = spanCount;
                } else if(distance>lastColumnWidthDistance) {
                    // distance has started going up so return last resultSpanCount
                    return resultSpanCount;
                }
                lastColumnWidthDistance = distance;
            }
            return resultSpanCount;
        } else {
            return baseSpanCount;
        }
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name of this method before Jelly Bean. The
            // listener removes itself before recounting, so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly so that requestedSpanCount stays the caller's
            // value.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.requestedSpanCount));
        }
    }
}
