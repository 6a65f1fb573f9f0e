/*
 * Supplies one list row per ChartState, either reusing states passed in or creating a state for
 * each overview chart from ChartManager. Each row view is a ChartLayout bound to its state and
 * restyled with the activity's current theme every time it is shown. Rows are never enabled as
 * list items.
 */
package ru.welrotec.aeonchart.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.welrotec.aeonchart.MainActivity;
import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.view.ChartLayout;
import ru.welrotec.aeonchart.view.ContainerLayout;
import ru.welrotec.aeonchart.view.CustomTheme;

public class ChartsAdapter extends BaseAdapter {
    private MainActivity activity;
    public ArrayList<ChartState> charts = new ArrayList<>();


    public ChartsAdapter(MainActivity activity, ChartManager manager, List<ChartState> chartStateList) {
        this.activity = activity;
        if (chartStateList != null) {
            // A non-null list is copied, so later changes to it don't reach the adapter.
            charts.addAll(chartStateList);
        } else {
            List<Chart> overviewCharts = manager.getOverviewCharts();
            for (int i = 0, size = overviewCharts.size(); i < size; i++) {
                charts.add(new ChartState(overviewCharts.get(i), manager));
            }
        }
    }

    @Override
    public int getCount() {
        return charts.size();
    }

    @Override
    public Object getItem(int position) {
        return charts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChartState stateObject = charts.get(position);
        if (convertView == null) {
            // The layout is chosen only when inflating; a recycled view keeps its layout, which
            // stays right because each chart index has its own view type.
            int layout = stateObject.chart.dataColumns.size() == 1 ? R.layout.item_chart_single : R.layout.item_chart;
            convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        if (convertView instanceof ChartLayout) {
            ChartLayout chartLayout = (ChartLayout) convertView;
            // Every row except the first draws a shadow at its top.
            chartLayout.drawTopShadow = position > 0;
            chartLayout.setState(stateObject);
            final CustomTheme currentTheme = activity.currentTheme;
            chartLayout.updateTheme(currentTheme);
            ContainerLayout.applyThemeToChildren(chartLayout, currentTheme);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Five types match chart indexes 1 to 5 loaded by ChartManager; getItemViewType maps index
        // n to type n - 1, so an index must stay within 1 to 5.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return charts.get(position).chart.index - 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows are never highlighted or clicked by the list itself.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
