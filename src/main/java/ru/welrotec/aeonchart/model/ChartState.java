/*
 * Holds the per-chart UI state: which data columns can be toggled and which are shown, the
 * selected point, pie settings, and an optional zoomed chart whose columns are merged into the
 * overview's column lists. zoomIn loads the zoomed chart through ChartManager and appends its
 * columns; zoomOut removes them again and repairs the active list, undoing what zoomIn added.
 */
package ru.welrotec.aeonchart.model;

import java.util.ArrayList;
import java.util.List;

public class ChartState {
    public final Chart chart;
    public final ArrayList<Column> activeColumns;
    public final ArrayList<Column> selectableColumns;
    public final ChartRange chartRange = new ChartRange(0.75, 1.0);

    public Chart selectedChart;
    public int pickedPosition;
    public Chart zoomedChart;
    /**
     * Spread of chartRange when zoomIn last loaded a chart; 1.0 until then.
     */
    public double preZoomSpread = 1.0;

    // pie chart stuff
    public boolean showPieChart = false;
    public int pieFromPosition = 0;
    public int pieToPosition = 1;
    public int pieRangeFrom = 0;
    public int pieRangeTo = 1;

    public ChartManager manager;


    public ChartState(Chart chart, ChartManager manager) {
        this.chart = chart;
        selectableColumns = new ArrayList<>(chart.dataColumns);
        // A chart with one data column offers nothing to toggle, so the list is left empty.
        if (selectableColumns.size() == 1) {
            selectableColumns.clear();
        }
        activeColumns = new ArrayList<>(chart.dataColumns);
        this.manager = manager;
    }

    public boolean isZoomed() {
        return zoomedChart != null;
    }

    public List<Column> getSelectableColumns() {
        return selectableColumns;
    }

    public List<Column> getActiveColumns() {
        return activeColumns;
    }

    public void setSelection(Chart selectedChart, int pickedPosition) {
        this.selectedChart = selectedChart;
        this.pickedPosition = pickedPosition;
    }

    /**
     * Rebuilds the active list from column names; only selectable columns can match, so a
     * single-column chart re-adds its only column first, and a name given twice adds its column
     * once.
     */
    public void setActiveColumns(List<String> columns) {
        activeColumns.clear();
        if (chart.dataColumns.size() == 1) {
            activeColumns.add(chart.dataColumns.get(0));
        }
        for (int i = 0, size = selectableColumns.size(); i < size; i++) {
            Column column = selectableColumns.get(i);
            if (columns.contains(column.name) && !activeColumns.contains(column)) {
                activeColumns.add(column);
            }
        }
    }

    public void zoomIn(int year, int month, int day) {
        // A failed load sets zoomedChart to null and returns with the column lists untouched.
        zoomedChart = manager.getZoomedChart(chart.index, year, month, day);
        if (zoomedChart == null) {
            return;
        }
        preZoomSpread = chartRange.getSpread();
        // append data columns
        for (Column column : zoomedChart.dataColumns) {
            boolean activate = false;
            for (Column column2 : activeColumns) {
                if (column2.name.equals(column.name)) {
                    activate = true;
                    break;
                }
            }
            if (!activate) {
                boolean found = false;
                for (Column column2 : chart.dataColumns) {
                    if (column2.name.equals(column.name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    activate = true;
                }
            }
            selectableColumns.add(column);
            if (activate) {
                activeColumns.add(column);
            }
        }
    }

    public void zoomOut() {
        if (zoomedChart != null) {
            // Column doesn't override equals, so only the exact objects zoomIn appended are
            // removed.
            selectableColumns.removeAll(zoomedChart.dataColumns);
        }
        // fix active columns, they must be part of selectable
        for (int i = activeColumns.size() - 1; i >= 0; i--) {
            Column column = activeColumns.get(i);
            if (!selectableColumns.contains(column)) {
                activeColumns.remove(i);
            }
        }
        // fix single chart activation
        if (chart.dataColumns.size() == 1) {
            if (activeColumns.isEmpty()) {
                activeColumns.add(chart.dataColumns.get(0));
            }
        }
        zoomedChart = null;
    }
}
