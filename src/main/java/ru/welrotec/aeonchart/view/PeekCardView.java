/*
 * Shows a floating card with the date and per-column values of one chart layer at one position,
 * laid out as rows of three TickerView cells (percent, name, value) in a grid. Cells are reused
 * and extras trimmed on each refresh. MainChartView sets layer and position through setData and
 * controls visibility. For percentage charts, updateView rescales the active columns' fractions to
 * sum to 1 in a PercentHelper that the pie chart shares. The rounded background is painted in
 * onDraw.
 */
package ru.welrotec.aeonchart.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.welrotec.aeonchart.MainApplication;
import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.DisclosureDrawable;
import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.util.CustomDateFormat;
import ru.welrotec.aeonchart.util.PercentHelper;

public class PeekCardView extends FrameLayout implements ThemableView {
    /**
     * Tap target; updateView makes it clickable only for non-zoomed charts.
     */
    public View touchAreaView;
    /**
     * Column index into the main axis and into each column's values; it is meaningful only while
     * layer is non-null.
     */
    public int position;
    public ChartLayer layer;
    /**
     * Package-private so MainChartView can hand the same instance to the pie chart.
     */
    PercentHelper percentHelper = new PercentHelper();
    private TextView titleView;
    private float density, cornerRadius;
    private GridLayout columnsView;
    private ImageView disclosureView;

    private RectF bgRect = new RectF();
    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface boldTypeface;
    /**
     * One reusable grid transition, attached only for animated updates.
     */
    private LayoutTransition defaultGridTransition = new LayoutTransition();
    private CustomDateFormat dateFormat;
    private NumberFormat numberFormat;

    public PeekCardView(Context context) {
        this(context, null);
    }

    public PeekCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeekCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Calendar calendar;
        // In layout preview the application cannot be cast, so a default calendar is used.
        if (isInEditMode()) {
            calendar = Calendar.getInstance();
        } else {
            MainApplication app = (MainApplication) context.getApplicationContext();
            calendar = app.getCalendar();
        }

        density = context.getResources().getDisplayMetrics().density;
        cornerRadius = 4 * density;
        dateFormat = new CustomDateFormat(context, calendar, true, true);
        numberFormat = NumberFormat.getNumberInstance();

        bgPaint.setColor(Color.WHITE);

        // A FrameLayout skips onDraw by default; this turns drawing on so the rounded background
        // is painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        columnsView = (GridLayout) findViewById(R.id.columns);
        disclosureView = (ImageView) findViewById(R.id.disclosure);
        touchAreaView = findViewById(R.id.peek_touch_area);

        disclosureView.setImageDrawable(new DisclosureDrawable(getContext()));

        boldTypeface = Typeface.create(titleView.getTypeface(), Typeface.BOLD);
        // Children fill the three columns in add order, so each row is percent, name and value.
        columnsView.setColumnCount(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is inset by the view's padding.
        bgRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);
    }

    public void setData(ChartLayer layer, int position, boolean animate) {
        // Skips the rebuild when neither layer nor position changed.
        if (this.layer != layer || this.position != position) {
            this.layer = layer;
            this.position = position;
            updateView(animate);
        }
    }

    /**
     * Rebuilds the title and rows from layer and position; with no layer, all cells are removed.
     */
    public void updateView(boolean animate) {
        // анимация раскладки сетки включается только при анимированном обновлении
        if (animate) {
            columnsView.setLayoutTransition(defaultGridTransition);
        } else {
            columnsView.setLayoutTransition(null);
        }

        List<ChartLayer.Slice> slices;
        boolean reverseOrder = false;
        if (layer != null) {
            // For percentage or stacked charts, rows list the slices from last to first.
            reverseOrder = layer.chart.percentage || layer.chart.stacked;

            long date = layer.chart.mainAxis.values[position];
            // Zoomed charts show the date through formatTime, the others through format.
            if (layer.chart.zoomed) {
                titleView.setText(dateFormat.formatTime(date));
            } else {
                titleView.setText(dateFormat.format(date));
            }

            slices = layer.slices;
            touchAreaView.setClickable(!layer.chart.zoomed);
            disclosureView.setVisibility(layer.chart.zoomed ? View.GONE : View.VISIBLE);

            if (layer.chart.percentage) {
                int sliceCount = slices.size();

                // The share left for active slices is 1 minus the inactive fractions, and the
                // active fractions are scaled so they sum to 1. For example, fractions 0.5, 0.3
                // and 0.2 with the 0.3 hidden give a sum of 0.7 and a factor of about 1.4286, so
                // the active ones become about 0.714 and 0.286.
                double requiredSum = 1;
                for (int i = 0; i < sliceCount; i++) {
                    ChartLayer.Slice slice = slices.get(i);
                    if (!slice.isActive()) {
                        requiredSum -= slice.column.fractionValues[position];
                    }
                }
                double coef = requiredSum > 0 ? 1 / requiredSum : requiredSum;

                // PercentHelper is used in the order prepare, setFractionValue for each slice
                // index, then finish, before getPercentString reads from it.
                percentHelper.prepare(slices.size());
                for (int i = 0, count = slices.size(); i < count; i++) {
                    ChartLayer.Slice slice = slices.get(i);
                    float fractionValue;
                    if (slice.isActive()) {
                        double value = slice.column.fractionValues[position];
                        fractionValue = (float) (value * coef);
                    } else {
                        fractionValue = 0;
                    }
                    percentHelper.setFractionValue(i, fractionValue);
                }
                percentHelper.finish();
            }
        } else {
            slices = new ArrayList<>();
        }

        // Counts grid children, three per row, so the row for loop step i owns children 3i to
        // 3i+2.
        int columnIndex = 0;
        int count = slices.size();
        for (int i = 0; i < count; i++) {
            // Maps the loop step to a slice; with count 3 and reverse order, step 0 reads slice 2.
            int sliceIndex = reverseOrder ? count - (i + 1) : i;
            ChartLayer.Slice slice = slices.get(sliceIndex);
            long value = slice.column.values[position];

            // A percent cell is created even for non-percentage charts, and hidden, so that every
            // row keeps three cells.
            TickerView percentView = obtainDataView(columnIndex++, 2);
            if (layer.chart.percentage) {
                percentView.setText(percentHelper.getPercentString(sliceIndex), animate);
            }

            TickerView labelView = obtainDataView(columnIndex++, 0);
            TickerView valueView = obtainDataView(columnIndex++, 1);

            labelView.setText(slice.column.name, false);
            valueView.setTextColor(slice.column.color);
            valueView.setText(numberFormat.format(value), animate);

            // Inactive rows stay in the grid as GONE, which keeps child indices aligned with the
            // three-column layout.
            boolean isActive = slice.isActive();
            percentView.setVisibility(isActive && layer.chart.percentage ? VISIBLE : GONE);
            labelView.setVisibility(isActive ? VISIBLE : GONE);
            valueView.setVisibility(isActive ? VISIBLE : GONE);
        }

        // Removes cells left over from a longer slice list.
        removeDataViews(columnIndex);
    }

    private void removeDataViews(int startIndex) {
        int removeCount = columnsView.getChildCount() - startIndex;
        if (removeCount > 0) {
            columnsView.removeViews(startIndex, removeCount);
        }
    }

    /**
     * Returns the existing child at index, or creates and styles a new one. gridColumn matters
     * only on creation; that holds because every row requests cells with gridColumn 2, 0, 1 in
     * that order, so a reused index always had the same styling.
     */
    private TickerView obtainDataView(int index, int gridColumn) {
        TickerView view;
        if (index < columnsView.getChildCount()) {
            view = (TickerView) columnsView.getChildAt(index);
        } else {
            view = new TickerView(getContext());
            view.setTextSize(titleView.getTextSize());
            view.setCharacterLists(TickerUtils.provideNumberList());
            int paddingTop = Math.round(2 * density);
            int paddingBottom = Math.round(1 * density);
            // Percent and name cells get 6 dp of right padding; name cells are at least 85 dp
            // wide.
            int paddingRight = gridColumn == 0 || gridColumn == 2 ? Math.round(6 * density) : 0;
            int minimumWidth = gridColumn == 0 ? Math.round(85 * density) : 0;

            if (gridColumn > 0) {
                view.setTypeface(boldTypeface);
            }
            // Added before its layout params are read, since GridLayout supplies default params on
            // addView.
            columnsView.addView(view);

            GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setGravity(Gravity.FILL_HORIZONTAL);

            view.setGravity(gridColumn > 0 ? Gravity.END : Gravity.START);

            // Value cells keep their column colour; the other cells follow the title colour.
            if (gridColumn != 1) {
                view.setTextColor(titleView.getCurrentTextColor());
            }

            view.setPadding(0, paddingTop, paddingRight, paddingBottom);
            view.setMinimumWidth(minimumWidth);
        }
        return view;
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        // Picks background and title colours by night mode, then recolours every cell except those
        // at i % 3 == 2, the value cells, which keep their column colour.
        boolean nightMode = theme.nightMode;
        bgPaint.setColor(nightMode ? 0xFF212B37 : 0xFFFFFFFF);
        titleView.setTextColor(nightMode ? 0xFFE6EFF4 : 0xFF222222);

        for (int i = 0, count = columnsView.getChildCount(); i < count; i++) {
            if (i % 3 != 2) {
                TickerView view = (TickerView) columnsView.getChildAt(i);
                view.setTextColor(titleView.getCurrentTextColor());
            }
        }
        invalidate();
    }
}
