package com.daltanor.residentevilwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    //  Lays out an empty RecyclerView in an activity's window and attaches a manager of 3 columns,
    //  either before the first layout or after it
    private static ColumnGridLayoutManager attach(boolean beforeLayout) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView recycler = new RecyclerView(activity);
        activity.setContentView(recycler);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (beforeLayout)
            recycler.setLayoutManager(manager);
        // With beforeLayout the manager hears of the attach when the window comes up here;
        // otherwise setLayoutManager tells it at once, because the view is already attached.
        controller.start().resume().visible();
        if (!beforeLayout)
            recycler.setLayoutManager(manager);
        return manager;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void landscapePicksTheCountNearestThePortraitColumnWidth() {
        // Reference 320 px, so 106 px a column: 470 px gives 156, 117 and 94 px for 3, 4 and 5.
        ColumnGridLayoutManager manager = attach(false);
        // At 4 columns the width is 11 px off the 106 px reference and at 5 it is 12 px off, so
        // one pixel decides.
        assertEquals(4, manager.getSpanCount());
        // Attached again, as on returning to the screen, it keeps that count
        manager.onAttachedToWindow(manager.recyclerRef.get());
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void zeroWidthAtAttachDefersTheCountToTheFirstLayout() {
        ColumnGridLayoutManager manager = attach(true);
        assertEquals(4, manager.getSpanCount());
        RecyclerView recycler = manager.recyclerRef.get();
        // The listener removed itself: another layout pass leaves a count set since then alone.
        manager.setSpanCount(2);
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void portraitKeepsTheCount() {
        assertEquals(3, attach(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void detachedManagerKeepsTheCount() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recycler = new RecyclerView(controller.get());
        controller.get().setContentView(recycler);
        controller.start().resume().visible();
        // Made after the first layout, so it is attached to a view that already has its width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        recycler.setLayoutManager(manager);
        // Destroying the activity detaches the view, which clears the manager's reference here.
        controller.pause().stop().destroy();
        assertNull(manager.recyclerRef.get());
        // With no view to measure, the count passed in comes back unchanged.
        assertEquals(3, manager.computeSpanCount(3));
    }
}
