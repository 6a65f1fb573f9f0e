/*
 * Loads charts from JSON files in the app's assets: overview charts 1 to 5 once at construction,
 * and a per-day zoomed chart on request. A chart whose file fails to load is left out of the
 * overview list or returned as null.
 */
package ru.welrotec.aeonchart.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.welrotec.aeonchart.MainApplication;
import ru.welrotec.aeonchart.model.json.ChartParser;

public class ChartManager {
    private MainApplication app;
    private List<Chart> overviewCharts;

    public ChartManager(MainApplication app) {
        this.app = app;
        overviewCharts = loadOverviewCharts();
    }

    public List<Chart> getOverviewCharts() {
        return overviewCharts;
    }

    public Chart getZoomedChart(int chartIndex, int year, int month, int day) {
        // Locale.US keeps the digits ASCII; chart 3 with month 4 and day 7 reads
        // charts_2/3/<year>-04/07.json.
        String path = String.format(Locale.US, "charts_2/%d/%d-%02d/%02d.json", chartIndex, year, month, day);
        Chart chart = loadChart(path);
        if (chart == null) {
            return null;
        }
        chart.index = chartIndex;
        chart.zoomed = true;
        return chart;
    }

    // loads all overview charts
    private List<Chart> loadOverviewCharts() {
        List<Chart> list = new ArrayList<>();
        // Indexes run 1 to 5; ChartsAdapter's view types depend on this range.
        for (int i = 1; i < 6; i++) {
            Chart chart = loadOverview(i);
            if (chart != null) {
                list.add(chart);
            }
        }

        return list;
    }

    private Chart loadOverview(int chartIndex) {
        Chart chart = loadChart("charts_2/" + chartIndex + "/overview.json");
        if (chart == null) {
            return null;
        }
        chart.title = "Chart #" + chartIndex;
        chart.index = chartIndex;
        return chart;
    }

    /**
     * Prints the error and returns null if opening or parsing throws IOException; a created parser
     * is closed either way, and a failure to close is only printed.
     */
    private Chart loadChart(String path) {
        ChartParser parser = null;
        try {
            parser = new ChartParser(path, app.getAssets());
            return parser.parseChart();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }
}
