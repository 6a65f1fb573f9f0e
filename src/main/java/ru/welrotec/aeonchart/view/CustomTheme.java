/*
 * Holds the chart colors for either light or night mode, resolved once from color resources in the
 * constructor and never changed afterward. ContainerLayout copies its four background colors from
 * it, and ListItemView reads only the nightMode flag.
 */
package ru.welrotec.aeonchart.view;

import android.content.res.Resources;

import ru.welrotec.aeonchart.R;

public class CustomTheme {
    public final boolean nightMode;
    public final int statusColor;
    public final int toolbarColor;
    public final int contentColor;
    public final int footerColor;
    public final int rangeScrimColor;
    public final int rangeFrameColor;
    public final int chartDividerColor;
    public final int chartLabelColor;

    public CustomTheme(boolean nightMode, Resources resources) {
        this.nightMode = nightMode;

        // Every field is read from the dark variant of its color resource in night mode, and from
        // the light variant otherwise.
        if (nightMode) {
            statusColor = resources.getColor(R.color.statusDark);
            toolbarColor = resources.getColor(R.color.toolbarDark);
            contentColor = resources.getColor(R.color.contentDark);
            footerColor = resources.getColor(R.color.footerDark);
            rangeScrimColor = resources.getColor(R.color.rangeScrimDark);
            rangeFrameColor = resources.getColor(R.color.rangeFrameDark);
            chartDividerColor = resources.getColor(R.color.chartDividerDark);
            chartLabelColor = resources.getColor(R.color.chartLabelDark);
        } else {
            statusColor = resources.getColor(R.color.statusLight);
            toolbarColor = resources.getColor(R.color.toolbarLight);
            contentColor = resources.getColor(R.color.contentLight);
            footerColor = resources.getColor(R.color.footerLight);
            rangeScrimColor = resources.getColor(R.color.rangeScrimLight);
            rangeFrameColor = resources.getColor(R.color.rangeFrameLight);
            chartDividerColor = resources.getColor(R.color.chartDividerLight);
            chartLabelColor = resources.getColor(R.color.chartLabelLight);
        }
    }
}
