/*
 * Lays out a RecyclerView in a bare activity at a chosen fraction of the screen width and reads
 * the span count of a ColumnGridLayoutManager created with 2 columns. It also checks that a
 * DetachingRecyclerView has no adapter once removed from its window. The w1000dp-h800dp qualifier
 * gives a wide screen; tests without it run on Robolectric's default narrow configuration.
 */
package com.brarovio.alluarjun.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid that fits its columns and the list that lets go of its adapter. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 2-column grid on a list of the given share of the screen's width, laid out in the activity's window. */
    private int spanCountOnAList(float screenWidths) {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        // For example, 2 makes the list twice the screen width in pixels, as reported by
        // DisplayUtils, and 0.5 makes it half.
        int width = (int) (screenWidths * DisplayUtils.getScreenWidth(activity));
        activity.setContentView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the layout kept the requested width, so the span count reflects that width
        // rather than a clipped one.
        assertEquals(width, list.getWidth());
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void onAWideScreenTheColumnsKeepTheirIntendedWidth() {
        // On the wide screen, twice the screen width gives 4 columns, up from the constructor's 2.
        assertEquals(4, spanCountOnAList(2));

        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView list = (RecyclerView) content.getChildAt(0);
        content.removeView(list);
        // Removing and re-adding the list detaches and reattaches it and triggers a new layout;
        // the count must still be 4, not back to 2.
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void onAWideScreenANarrowerListGetsFewerColumns() {
        // Half the screen width gives a single column.
        assertEquals(1, spanCountOnAList(0.5f));
    }

    @Test
    public void onANarrowScreenTheSpanCountStays() {
        // Without the wide qualifier, the constructor's 2 holds even at twice the screen width.
        assertEquals(2, spanCountOnAList(2));
    }

    @Test
    public void aDetachingListDropsItsAdapterWhenRemovedFromTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter() { });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) list.getParent()).removeView(list);

        // Removal from the window alone must clear the adapter; setAdapter(null) is never called.
        assertNull(list.getAdapter());
    }
}
