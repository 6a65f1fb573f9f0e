/*
 * Fails only if setTargetVerticalRange throws or runs past the ten-second timeout for the narrow
 * range 0 to 2; it asserts no result.
 */
package ru.welrotec.aeonchart.graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerticalLabelsDrawableTest {

    @Test(timeout = 10000)
    public void smallRangeStillGetsLabels() {
        VerticalLabelsDrawable labels = new VerticalLabelsDrawable(12, 4, 1);

        labels.setTargetVerticalRange(0, 2, 6);
    }
}
