/*
 * Holds process-wide objects created once at startup: a Calendar set to GMT and the ChartManager
 * that MainActivity fetches in onCreate. Each getter returns that same instance every time.
 */
package ru.welrotec.aeonchart;

import android.app.Application;

import java.util.Calendar;
import java.util.TimeZone;

import ru.welrotec.aeonchart.model.ChartManager;

public class MainApplication extends Application {
    private Calendar calendar;
    private ChartManager chartManager;

    @Override
    public void onCreate() {
        super.onCreate();

        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

        chartManager = new ChartManager(this);
    }

    public ChartManager getChartManager() {
        return chartManager;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
