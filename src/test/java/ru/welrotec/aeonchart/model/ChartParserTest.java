/*
 * Parses bundled chart JSON from the application's assets with ChartParser and checks the fields
 * of the resulting Chart. It then checks how Column.parseType maps type strings. The parse helper
 * opens the parser in try-with-resources, so the parser is closed after parseChart returns.
 */
package ru.welrotec.aeonchart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ru.welrotec.aeonchart.model.json.ChartParser;

@RunWith(RobolectricTestRunner.class)
public class ChartParserTest {

    @Test
    public void readsIdsTypesNamesColorsAndFlags() throws IOException {
        Chart chart = parse("charts_2/2/overview.json");
        assertEquals("x", chart.mainAxis.id);
        assertEquals(Column.Type.MAIN_AXIS, chart.mainAxis.type);
        assertEquals(1554076800000L, chart.mainAxis.values[0]);
        assertEquals(Column.Type.LINE, chart.chartType);
        Column shares = chart.dataColumns.get(1);
        assertEquals("y1", shares.id);
        assertEquals("Shares", shares.name);
        // The color is compared as an ARGB int with full alpha.
        assertEquals(0xFFE8AF14, shares.color);
        // Each data column must have exactly one value for each main-axis entry.
        assertEquals(chart.mainAxis.values.length, shares.values.length);
        assertTrue(chart.y_scaled);
        assertFalse(chart.stacked || chart.percentage);

        Chart percentage = parse("charts_2/5/overview.json");
        assertEquals(Column.Type.AREA, percentage.chartType);
        assertTrue(percentage.percentage && percentage.stacked);
        assertFalse(percentage.y_scaled);
    }

    @Test
    public void mapsEachKnownTypeAndRefusesAnUnknownOne() {
        assertEquals(Column.Type.MAIN_AXIS, Column.parseType("x"));
        assertEquals(Column.Type.LINE, Column.parseType("line"));
        assertEquals(Column.Type.BAR, Column.parseType("bar"));
        assertEquals(Column.Type.AREA, Column.parseType("area"));
        // Any type string other than the four known ones throws instead of returning a value.
        assertThrows(IllegalArgumentException.class, () -> Column.parseType("pie"));
    }

    private static Chart parse(String path) throws IOException {
        // ChartParser takes an asset path and the AssetManager, and it is closeable.
        try (ChartParser parser = new ChartParser(path, RuntimeEnvironment.getApplication().getAssets())) {
            return parser.parseChart();
        }
    }
}
