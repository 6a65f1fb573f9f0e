/*
 * Checks how ChartState picks its active and selectable columns, both on its own and across zoomIn
 * and zoomOut. The first test uses the real chart manager and its single-column chart. The second
 * test replaces getZoomedChart with a fixed day chart, so the result of zooming depends only on
 * column names.
 */
package ru.welrotec.aeonchart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.welrotec.aeonchart.model.ChartTest.column;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import ru.welrotec.aeonchart.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class ChartStateTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void singleColumnChartHasNoTogglesAndKeepsItsColumnActive() {
        // Index 3 is the chart with one data column.
        Chart single = app.getChartManager().getOverviewCharts().get(3);
        ChartState state = new ChartState(single, app.getChartManager());

        assertTrue(state.getSelectableColumns().isEmpty());
        // An empty active list is refused here, and the only column stays active.
        state.setActiveColumns(Collections.emptyList());
        assertEquals(single.dataColumns, state.getActiveColumns());

        state.zoomIn(2019, 4, 13);
        assertEquals("its day's column is a toggle", 1, state.getSelectableColumns().size());
        // The test clears the day's columns before zooming out to show that the overview's single
        // column is still active afterwards.
        state.setActiveColumns(Collections.emptyList());
        state.zoomOut();
        assertEquals(single.dataColumns, state.getActiveColumns());
        assertTrue(state.getSelectableColumns().isEmpty());
    }

    @Test
    public void zoomInActivatesColumnsActiveByNameOrNewAndZoomOutDropsThem() {
        // The day chart has three line columns: Joined and Left share names with chart 0's
        // columns, and Extra is new.
        Chart day = new Chart(List.of(column("x", Column.Type.MAIN_AXIS, 1, 2), column("Joined", Column.Type.LINE, 1, 2),
                column("Left", Column.Type.LINE, 1, 2), column("Extra", Column.Type.LINE, 1, 2)), false, false, false);
        // The anonymous subclass returns the same day chart for any index and date.
        ChartManager manager = new ChartManager(app) {
            @Override
            public Chart getZoomedChart(int chartIndex, int year, int month, int dayOfMonth) {
                return day;
            }
        };
        Chart overview = manager.getOverviewCharts().get(0);
        ChartState state = new ChartState(overview, manager);
        // Only Left is active before the zoom, so in the day chart Joined stays off while Left and
        // the new Extra are turned on.
        state.setActiveColumns(List.of("Left"));

        state.zoomIn(2019, 4, 13);
        assertFalse(state.getActiveColumns().contains(day.dataColumns.get(0)));
        assertTrue(state.getActiveColumns().contains(day.dataColumns.get(1)));
        assertTrue(state.getActiveColumns().contains(day.dataColumns.get(2)));
        assertEquals(5, state.getSelectableColumns().size());

        state.zoomOut();
        // zoomOut clears zoomedChart, offers the overview's columns as toggles again, and keeps
        // Left as the only active column.
        assertNull(state.zoomedChart);
        assertEquals(overview.dataColumns, state.getSelectableColumns());
        assertEquals(List.of(overview.dataColumns.get(1)), state.getActiveColumns());
    }
}
