/*
 * Shows a card tooltip for one pie chart sector, with its title and its value formatted as a
 * number, and the value drawn in the sector's color. The child text views are looked up in
 * onFinishInflate, so updateView and updateTheme only work after the layout is inflated.
 * updateTheme switches the title color and the card background between night and day variants.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.PieChartDrawable;

public class PieChartTooltipView extends FrameLayout implements ThemableView {
    /**
     * getNumberInstance follows the default locale's grouping, so 1234567 shows as "1,234,567" in
     * an English locale.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    private TextView titleView;
    private TextView valueView;

    public PieChartTooltipView(Context context) {
        this(context, null);
    }

    public PieChartTooltipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.title);
        valueView = (TextView) findViewById(R.id.value);
    }

    /**
     * A null sector leaves the previous text in place. A non-null one shows its targetValue, not
     * any animated intermediate value.
     */
    public void updateView(PieChartDrawable.Sector drawable) {
        if(drawable != null) {
            updateView(drawable.title, drawable.targetValue, drawable.color);
        }
    }

    public void updateView(String title, long value, int color) {
        titleView.setText(title);
        valueView.setText(numberFormat.format(value));
        valueView.setTextColor(color);
    }

    @Override
    public void updateTheme(CustomTheme customTheme) {
        // White title text on the dark card in night mode, black on the light card otherwise.
        titleView.setTextColor(customTheme.nightMode? 0xFFFFFFFF : 0xFF000000);
        findViewById(R.id.content).setBackgroundResource(customTheme.nightMode
                ? R.drawable.bg_card_content_dark
                : R.drawable.bg_card_content_light);
    }
}
