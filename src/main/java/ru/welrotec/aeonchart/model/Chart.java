/*
 * Builds a chart from parsed columns: it separates the main axis column, requires every other
 * column to share one type, which becomes the chart type, and for stacked or percentage charts
 * sums the values per position and gives each column its share of that sum.
 */
package ru.welrotec.aeonchart.model;

import java.util.ArrayList;
import java.util.Collection;

public class Chart {
    public final Column.Type chartType;

    public final boolean percentage;
    public final boolean stacked;
    public final boolean y_scaled;

    public String title;
    public int index;

    public Column mainAxis = null;

    public ArrayList<Column> dataColumns = new ArrayList<>();

    public long[] sumValues = null;

    public boolean zoomed = false;

    public Chart(Collection<Column> columns, boolean percentage, boolean stacked, boolean y_scaled) {
        // chartType stays null when columns is null or holds no data columns.
        Column.Type type = null;
        this.percentage = percentage;
        this.stacked = stacked;
        this.y_scaled = y_scaled;

        if (columns != null) {
            for (Column column : columns) {
                // extract main axis
                if (column.type == Column.Type.MAIN_AXIS) {
                    mainAxis = column;
                    continue;
                }
                // check that rest of columns have same type
                if (type == null) type = column.type;
                else if (type != column.type) {
                    throw new IllegalArgumentException("Mixed column types");
                }
                dataColumns.add(column);
                // if stacked chart (or percents), calculate sum of each column values
                if (stacked || percentage) {
                    if (sumValues == null) {
                        // Sized from the first data column; later columns are read only up to that
                        // length.
                        sumValues = new long[column.values.length];
                    }
                    long[] values = column.values;
                    for (int i = 0, valuesLength = sumValues.length; i < valuesLength; i++) {
                        // For two columns [1, 3] and [3, 1], the sums are [4, 4] and the fractions
                        // become [0.25, 0.75] and [0.75, 0.25].
                        sumValues[i] += values[i];
                    }
                }
            }
            // update column fraction values
            if (sumValues != null) {
                // Iterates all columns, so the main axis column also gets fraction values.
                for (Column column : columns) {
                    column.updateFractionValues(sumValues);
                }
            }
        }
        chartType = type;
    }
}
