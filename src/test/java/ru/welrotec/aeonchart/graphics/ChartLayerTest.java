/*
 * Builds ChartLayer objects over small in-memory charts. It checks the value range that
 * calcMinMaxValues reports and how indices map to pixel positions and back. Every chart shares the
 * main axis 100, 200, 300, and the list after the chart gives the active columns.
 */
package ru.welrotec.aeonchart.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.Column;

public class ChartLayerTest {
    private final Column x = column(Column.Type.MAIN_AXIS, 100, 200, 300);

    @Test
    public void stackedMaxLeavesOutHiddenColumns() {
        Column a = column(Column.Type.BAR, 1, 2, 3);
        Column b = column(Column.Type.BAR, 4, 5, 6);
        // Only a is active, so in this stacked chart the maximum is a's own peak of 3 and the
        // minimum is 0, not a's smallest value of 1.
        ChartLayer layer = new ChartLayer(new Chart(List.of(x, a, b), false, true, false), List.of(a), 0);

        assertArrayEquals(new long[] {0, 3}, minMax(layer));
    }

    @Test
    public void linesSpanTheirActiveValues() {
        Column a = column(Column.Type.LINE, 5, 2, 8);
        Column b = column(Column.Type.LINE, 50, 90, 70);
        ChartLayer layer = new ChartLayer(new Chart(List.of(x, a, b), false, false, false), List.of(a), 0);

        // Unstacked lines give the true minimum 2 and maximum 8 of the active column, and b's
        // larger values are ignored.
        assertArrayEquals(new long[] {2, 8}, minMax(layer));
    }

    @Test
    public void areaChartsSpan0To100() {
        Column a = column(Column.Type.AREA, 5, 2, 8);
        ChartLayer layer = new ChartLayer(new Chart(List.of(x, a), true, true, false), List.of(a), 0);

        // The 0..100 span does not depend on a's values.
        assertArrayEquals(new long[] {0, 100}, minMax(layer));
    }

    @Test
    public void positionFollowsXWithinTheData() {
        Column a = column(Column.Type.LINE, 5, 2, 8);
        ChartLayer layer = new ChartLayer(new Chart(List.of(x, a), false, false, false), List.of(a), 10);
        // With a width of 120 over times 100..300, index 1 sits at pixel 60, halfway across. An
        // input of 55 is nearest to index 1, while 10 and -50 clamp to index 0 and 500 clamps to
        // index 2.
        layer.setViewportSize(120, 100);
        layer.setTimeRange(100, 300);

        assertEquals(0, layer.getHorizontalPosition(10));
        assertEquals(1, layer.getHorizontalPosition(55));
        assertEquals(2, layer.getHorizontalPosition(500));
        assertEquals(0, layer.getHorizontalPosition(-50));
        assertEquals(60f, layer.getAbsoluteHorizontalPosition(1), 1e-4f);
    }

    private static long[] minMax(ChartLayer layer) {
        // Min starts at Long.MAX_VALUE and max at 0 so calcMinMaxValues can narrow them; indices 0
        // to 2 are inclusive, as the max of 8 found at index 2 shows.
        long[] minMax = {Long.MAX_VALUE, 0};
        layer.calcMinMaxValues(0, 2, minMax);
        return minMax;
    }

    private static Column column(Column.Type type, long... values) {
        // The type's name is used as the id, and the type itself is set after construction.
        Column column = new Column(type.name(), values);
        column.type = type;
        return column;
    }
}
