/*
 * Rounds three fractions that would each give 33 and checks that PercentHelper raises the third to
 * 34, so the labels add up to 100. The calls go in this order: prepare, setFractionValue for each
 * index, finish, then getPercentString.
 */
package ru.welrotec.aeonchart.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PercentHelperTest {

    @Test
    public void roundedLabelsAddUpTo100() {
        PercentHelper helper = new PercentHelper();
        helper.prepare(3);
        helper.setFractionValue(0, 0.333f);
        helper.setFractionValue(1, 0.333f);
        helper.setFractionValue(2, 0.334f);
        helper.finish();

        assertEquals("33%", helper.getPercentString(0));
        assertEquals("33%", helper.getPercentString(1));
        assertEquals("34%", helper.getPercentString(2));
    }
}
