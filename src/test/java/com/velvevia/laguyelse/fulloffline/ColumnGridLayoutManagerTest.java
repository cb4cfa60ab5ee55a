/*
 * Checks that ColumnGridLayoutManager picks its span count from the screen size and the grid's
 * laid-out width. On a screen qualified as large it replaces the 2 columns asked for with 6 once
 * the 3000 px grid has a width. On a default screen it keeps 2. The span only changes after a
 * layout pass, which idling the main looper runs. So the order of attaching the manager, showing
 * the grid and idling decides which count a test sees.
 */
package com.velvevia.laguyelse.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid's span count on a RecyclerView 3000 px wide, with 2 columns asked for: on a large
 * screen 1000 px wide the ideal column is 500 px, which 6 columns give.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Asks for 2 columns; on a default screen this is the count expected to survive.
     */
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    private final RecyclerView grid = new RecyclerView(activity);

    private void show() {
        // Gives the grid a fixed 3000 px width so the span arithmetic has a known input; the 100
        // px height plays no part in the assertions.
        activity.setContentView(grid, new ViewGroup.LayoutParams(3000, 100));
    }

    /**
     * Lays the grid out first and attaches the manager only afterwards, so the manager meets a
     * grid that already has its width.
     */
    private int spanCountOnceLaidOut() {
        show();
        shadowOf(Looper.getMainLooper()).idle();
        grid.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large")
    public void onALargeScreenTheSpanWithTheColumnNearestTheIdealIsTaken() {
        assertEquals(6, spanCountOnceLaidOut());
    }

    @Test
    public void onANormalScreenTheRequestedSpanStays() {
        // With no qualifiers Robolectric's default configuration applies, which is not large, so
        // the requested 2 stays.
        assertEquals(2, spanCountOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large")
    public void aGridWithNoWidthYetGetsItsSpanAfterTheNextLayout() {
        // The manager is attached before the grid is shown, so there is no width yet to size
        // columns from.
        grid.setLayoutManager(manager);
        show();
        // No layout has run yet, so the count is still the 2 that the constructor got.
        assertEquals(2, manager.getSpanCount());
        // Idling runs the pending layout; the grid now has its 3000 px width and the manager
        // recomputes to 6.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }
}
