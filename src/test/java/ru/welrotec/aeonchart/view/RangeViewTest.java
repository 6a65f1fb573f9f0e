/*
 * Checks that RangeView, split into four sections, snaps a requested range to section bounds and
 * keeps it inside the view.
 */
package ru.welrotec.aeonchart.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeViewTest {

    @Test
    public void rangeSnapsToWholeSectionsWithinTheView() {
        RangeView view = new RangeView(RuntimeEnvironment.getApplication());
        view.setSections(4);

        // 0.3 and 0.55 land on the quarter bounds 0.25 and 0.5.
        view.setRange(0.3f, 0.55f, false);
        assertEquals(0.25f, view.getStartPosition(), 1e-6f);
        assertEquals(0.5f, view.getEndPosition(), 1e-6f);

        // Both ends lie in the last quarter, so the range grows to one whole section and stays
        // within 0..1.
        view.setRange(0.95f, 0.96f, false);
        assertEquals("at least one section, the last one", 0.75f, view.getStartPosition(), 1e-6f);
        assertEquals(1f, view.getEndPosition(), 1e-6f);
    }
}
