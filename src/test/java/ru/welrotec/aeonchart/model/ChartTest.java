/*
 * Checks Chart's constructor. It refuses data columns of different types, and a stacked chart
 * fills sumValues and each column's fractionValues. The column helper, which ChartStateTest also
 * uses, names each column after its id.
 */
package ru.welrotec.aeonchart.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.List;

public class ChartTest {

    @Test
    public void refusesMixedKinds() {
        List<Column> columns = List.of(column("x", Column.Type.MAIN_AXIS, 1, 2),
                column("y0", Column.Type.LINE, 1, 2), column("y1", Column.Type.BAR, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> new Chart(columns, false, false, false));
    }

    @Test
    public void stackedChartsSumTheirColumnsAndKnowEachOnesFraction() {
        Column a = column("y0", Column.Type.BAR, 1, 3);
        Column b = column("y1", Column.Type.BAR, 3, 7);
        Chart chart = new Chart(List.of(column("x", Column.Type.MAIN_AXIS, 10, 20), a, b), false, true, false);

        // At each index the sums are 1+3=4 and 3+7=10; a's fractions are 1/4=0.25 and 3/10=0.3,
        // and b's are 3/4 and 7/10.
        assertArrayEquals(new long[] {4, 10}, chart.sumValues);
        assertArrayEquals(new float[] {0.25f, 0.3f}, a.fractionValues, 1e-6f);
        assertArrayEquals(new float[] {0.75f, 0.7f}, b.fractionValues, 1e-6f);

        Chart plain = new Chart(List.of(column("x", Column.Type.MAIN_AXIS, 10, 20),
                column("y0", Column.Type.BAR, 1, 3)), false, false, false);
        // Without stacking, sumValues stays null.
        assertNull(plain.sumValues);
    }

    static Column column(String id, Column.Type type, long... values) {
        Column column = new Column(id, values);
        column.type = type;
        column.name = id;
        return column;
    }
}
