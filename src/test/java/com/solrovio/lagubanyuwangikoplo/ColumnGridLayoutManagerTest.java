/*
 * Checks how ColumnGridLayoutManager picks its column count from the width of the list. Each case
 * puts a RecyclerView 1080 px wide into an activity and lets the main looper run the layout, then
 * reads getSpanCount. In the vertical cases the base count is scaled to the width. When the
 * resources say the grid is not vertical, the base count is kept.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a list 1080 px wide, attached before it is measured, and gives its span count. */
    private static int spanCount(Context context, Activity activity, int baseSpanCount) {
        final RecyclerView view = new RecyclerView(context);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, baseSpanCount);
        view.setLayoutManager(manager);
        // The frame fixes the list at 1080 px, so the width the manager sees is known before
        // layout.
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Runs the layout that setContentView set in motion.
        ShadowLooper.idleMainLooper();
        return manager.getSpanCount();
    }

    @Test
    public void verticalGridTakesTheColumnCountClosestToTheIntendedWidth() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 360 px intended at mdpi: 1080 px fits 3 columns of 360, from a base of 1.
        assertEquals(3, spanCount(activity, activity, 1));
        // A base of 2 wants 180 px columns: 6 of them.
        assertEquals(6, spanCount(activity, activity, 2));
    }

    @Test
    public void gridAttachedAgainKeepsItsColumnCount() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(3, spanCount(activity, activity, 1));
        // The screen is left and come back to: the list is detached and attached again.
        final ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Swapping in an empty frame detaches the list; putting the old frame back attaches the
        // same list and manager again.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(frame);
        ShadowLooper.idleMainLooper();
        // The same manager instance still counts 3 columns after being attached again.
        assertEquals(3, ((ColumnGridLayoutManager) ((RecyclerView) frame.getChildAt(0)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void horizontalGridKeepsTheBaseCount() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only getResources changes, so the same activity context now reports the grid as not
        // vertical.
        final Context horizontal = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                final Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Answers false for vertical_grid and passes every other id through to the
                        // real resources.
                        return id != R.bool.vertical_grid && super.getBoolean(id);
                    }
                };
            }
        };
        // At the same 1080 px where a vertical grid gave 3 columns, the base of 1 is kept.
        assertEquals(1, spanCount(horizontal, activity, 1));
    }
}
