/*
 * Formats one fixed instant with CustomDateFormat under different constructor flags and compares
 * the strings. The shared Calendar is pinned to GMT, so the results do not depend on the machine's
 * time zone.
 */
package ru.welrotec.aeonchart.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CustomDateFormatTest {
    // Sat, 13 Apr 2019 05:07 GMT
    private static final long TIME = 1555113600000L + (5 * 60 + 7) * 60000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    @Test
    public void formatsDatesWithAndWithoutWeekDayAndYear() {
        CustomDateFormat full = new CustomDateFormat(context, calendar, true, true);
        assertEquals("Sat, 13 Apr 2019", full.format(TIME));

        CustomDateFormat plain = new CustomDateFormat(context, calendar, false, false, false, false);
        assertEquals("13 April", plain.format(TIME));

        StringBuilder special = new StringBuilder();
        // formatSpecial appends to the given builder; with these flags it leaves out the week day
        // that the full format shows but keeps the year.
        full.formatSpecial(TIME, false, true, special);
        assertEquals("13 Apr 2019", special.toString());
    }

    @Test
    public void formatsTimes() {
        CustomDateFormat time = new CustomDateFormat(context, calendar, false, false, true, true);
        // The hour and the minute are both zero-padded to two digits.
        assertEquals("05:07", time.format(TIME));
    }
}
