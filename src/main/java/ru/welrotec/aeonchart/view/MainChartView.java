/*
 * Draws the main chart area: a controller for each chart layer, shared vertical labels, a pie
 * chart for percentage charts, and a floating peek card that shows values at a selected position.
 * A touch either picks a pie sector and pops up a tooltip, or moves the selection across columns.
 * In the second case the touch X becomes a column index of the first active layer, which is stored
 * in the shared ChartState and pushed to that layer's selection drawable and to the peek card.
 * Each frame, onDrawChartOverlay animates the labels, slides the card toward its target and
 * animates the pie, returning whether more frames are needed. setState needs peekView, so it must
 * run after onFinishInflate has found it.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Calendar;
import java.util.List;

import ru.welrotec.aeonchart.MainApplication;
import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.BarSelectionOverlayDrawable;
import ru.welrotec.aeonchart.drawable.PieChartDrawable;
import ru.welrotec.aeonchart.drawable.PointSelectionOverlayDrawable;
import ru.welrotec.aeonchart.drawable.SelectionOverlayDrawable;
import ru.welrotec.aeonchart.graphics.HorizontalLabelsDrawable;
import ru.welrotec.aeonchart.graphics.VerticalLabelsDrawable;
import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.Column;
import ru.welrotec.aeonchart.util.CustomDateFormat;

public class MainChartView extends BaseChartView implements ThemableView {
    private PeekCardView peekView;

    /**
     * Minimum horizontal travel in pixels from the down point before a move counts as a drag; read
     * from the system ViewConfiguration in the constructor.
     */
    private final int touchSlop;
    /**
     * Latest touch X in view pixels; updateSelection turns it into a column index.
     */
    private float touchPositionX;

    /**
     * Whether the peek card and selection marker should be visible; onDrawChartOverlay slides the
     * card only while this is true.
     */
    private boolean showOverlay;

    // сохраняем данные первого касания и устанавливаем флаг, указывающий на движения
    private PointF downPoint = new PointF();
    /**
     * Set once a move passes touchSlop horizontally; it forces the overlay to hide on release and
     * is cleared there.
     */
    private boolean dragging = false;
    /**
     * Last theme applied, kept so that layer controllers created later in onCreateLayerController
     * start with the same colours.
     */
    private CustomTheme currentTheme;

    // если false, то при завершении касания оставляем пикер открытым
    private boolean hideOverlayOnTapUp = true;
    /**
     * One label set shared by all layers; it is refreshed from the layer list every frame and laid
     * out over the plot area above bottomSpace.
     */
    private VerticalLabelsDrawable verticalLabels = new VerticalLabelsDrawable(density * 11, density * 4, density);
    /**
     * Covers the whole view; while it is opaque, isNeedDrawLayers skips drawing the layers beneath
     * it.
     */
    private PieChartDrawable pieChart = new PieChartDrawable();
    /**
     * Inflated lazily in setState only for percentage charts, so it stays null otherwise;
     * hidePieChartTooltip and updatePieChart check for that.
     */
    private PieChartTooltipView pieChartTooltip;

    // создаётся для каждого графика (графиков может быть несколько)
    static class LayerController extends BaseLayerController {
        public SelectionOverlayDrawable selectionDrawable;
        public HorizontalLabelsDrawable horizontalLabels;

        LayerController(Chart chart, List<Column> activeColumns, float lineWidth, Context context, float density, int sideSpace) {
            super(chart, activeColumns, lineWidth, sideSpace);

            // 56 dp as pixels, e.g. 112 px at density 2.
            int requiredHorizontalLabelWidth = (int) (56 * density);
            MainApplication app = (MainApplication) context.getApplicationContext();
            Calendar calendar = app.getCalendar();
            horizontalLabels = new HorizontalLabelsDrawable(new CustomDateFormat(context, calendar, false, false, chart.zoomed, true), 11 * density);
            horizontalLabels.requiredHorizontalLabelWidth = requiredHorizontalLabelWidth;

            // Bar charts get a bar-style marker; every other type gets a point marker.
            if (chart.chartType == Column.Type.BAR) {
                selectionDrawable = new BarSelectionOverlayDrawable(layer);
            } else {
                selectionDrawable = new PointSelectionOverlayDrawable(density, layer);
            }
        }

        @Override
        public boolean animate(float dt) {
            // The |= keeps all three animations advancing each frame, with no short-circuit, and
            // reports true while any of them is unfinished.
            boolean more = super.animate(dt);
            more |= horizontalLabels.animate(dt);
            more |= selectionDrawable.animate(dt);
            return more;
        }

        @Override
        public void layout(int width, int height, int sideSpace, int topSpace, int bottomSpace) {
            super.layout(width, height, sideSpace, topSpace, bottomSpace);

            // Labels take the bottom strip of height bottomSpace; the selection covers everything
            // above it.
            horizontalLabels.setBounds(0, height - bottomSpace, width, height);

            selectionDrawable.setBounds(0, 0, width, height - bottomSpace);
        }

        @Override
        public void updateTheme(CustomTheme theme) {
            super.updateTheme(theme);

            if (horizontalLabels != null) {
                horizontalLabels.updateTheme(theme);
            }
            if (selectionDrawable != null) {
                selectionDrawable.updateTheme(theme);
            }
        }

        @Override
        public void onDrawOverlay(Canvas canvas) {
            super.onDrawOverlay(canvas);

            // At activityTransition 0, neither labels nor selection are drawn, though the base
            // overlay above still is.
            if (layer.activityTransition == 0) {
                return;
            }

            if (horizontalLabels != null) {
                // Labels are recomputed from the layer's current state on every draw, before
                // painting.
                horizontalLabels.updateLabels(layer);
                horizontalLabels.draw(canvas);
            }

            if (selectionDrawable != null) {
                selectionDrawable.draw(canvas);
            }
        }

        /**
         * The position is a column index; the selection drawable stores it and is also the source
         * for getColumnPosition.
         */
        public void setColumnPosition(int position) {
            selectionDrawable.setSelection(position);
        }

        public int getColumnPosition() {
            return selectionDrawable.getPosition();
        }
    }

    public MainChartView(Context context) {
        this(context, null);
    }

    public MainChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Spacing in dp converted to pixels: at density 3 this gives 48 px top, 72 px bottom, 48
        // px sides and a 6 px line.
        topSpace = (int) (16 * density);
        bottomSpace = (int) (24 * density);
        sideSpace = (int) (16 * density);
        chartLineWidth = 2 * density;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The pie chart is inset by the same amount as the top space.
        pieChart.padding = topSpace;
    }

    @Override
    public void setState(ChartState state) {
        super.setState(state);

        setSelection(state.selectedChart, state.pickedPosition);
        setShowOverlay(state.selectedChart != null && !state.showPieChart, false);
        if (state.chart.percentage) {
            setShowPieChart(state.showPieChart, false);

            updatePieChart(state.pieFromPosition, state.pieToPosition, false);

            if (pieChartTooltip == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                pieChartTooltip = (PieChartTooltipView) inflater.inflate(R.layout.view_pie_chart_tooltip, this, false);
                pieChartTooltip.setVisibility(INVISIBLE);

                addView(pieChartTooltip);
            }
        }
    }

    /**
     * Sums each active column's values over positions from pieFromPosition up to but not including
     * pieToPosition; from 2 to 5 adds positions 2, 3 and 4. Inactive columns and an empty range
     * give 0. Each data column keeps its own sector index, inactive ones included.
     */
    public void updatePieChart(int pieFromPosition, int pieToPosition, boolean animate) {
        ChartState state = this.state;
        Chart chart = state.chart;

        pieChart.setSectorsCount(chart.dataColumns.size());
        for (int i = 0, count = chart.dataColumns.size(); i < count; i++) {
            Column column = chart.dataColumns.get(i);

            long value = 0;
            if (state.activeColumns.contains(column)) {
                for (int pos = pieFromPosition; pos < pieToPosition; pos++) {
                    value += column.values[pos];
                }
            }

            pieChart.setSectorValues(i, column.name, column.color, value, animate);
        }

        // Keeps the tooltip's numbers in step with the new sums.
        if (pieChartTooltip != null) {
            pieChartTooltip.updateView(pieChart.getSelectedSector());
        }

        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        peekView = (PeekCardView) findViewById(R.id.peek_view);

        // Pie chart and peek card share one PercentHelper object, which updateView fills for
        // percentage charts.
        pieChart.percentHelper = peekView.percentHelper;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (verticalLabels != null) {
            verticalLabels.topSpace = topSpace;
            // Vertical labels span the plot between side margins and above the bottom label band.
            verticalLabels.setBounds(sideSpace, 0, getWidth() - sideSpace, getHeight() - bottomSpace);
        }

        pieChart.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    protected boolean onDrawChartOverlay(Canvas canvas, float dt) {
        // Returns true while labels, the card slide or the pie still need more frames.
        boolean more = false;

        if (verticalLabels != null) {
            verticalLabels.updateFromLayers(layers);
            more |= verticalLabels.animate(dt);
            verticalLabels.draw(canvas);
        }

        if (showOverlay) {
            float translation = peekView.getTranslationX();
            float targetTranslation = getPeekTargetPosition();

            // The card moves width × dt × 2.5 pixels per frame toward the target and snaps to it
            // instead of overshooting. For example, width 1000 and dt 0.016 move it 40 px. more
            // stays set only until the target is reached.
            if (targetTranslation < translation) {
                translation -= getWidth() * dt * 2.5f;
                if (translation < targetTranslation) {
                    translation = targetTranslation;
                } else {
                    more = true;
                }
                peekView.setTranslationX(translation);
            } else if (targetTranslation > translation) {
                translation += getWidth() * dt * 2.5f;
                if (translation > targetTranslation) {
                    translation = targetTranslation;
                } else {
                    more = true;
                }
                peekView.setTranslationX(translation);
            }
        }

        // The pie is drawn last, over the labels.
        more |= pieChart.animate(dt);
        pieChart.draw(canvas);

        return more;
    }

    @Override
    protected BaseLayerController onCreateLayerController(Chart chart, List<Column> activeColumns) {
        // A new controller picks up the current theme at once, if one was set before.
        LayerController layerController = new LayerController(chart, activeColumns, chartLineWidth, getContext(), density, sideSpace);

        if (currentTheme != null) {
            layerController.updateTheme(currentTheme);
        }

        return layerController;
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        // Stored for layers created later.
        currentTheme = theme;

        for (int i = 0, count = layers.size(); i < count; i++) {
            layers.get(i).updateTheme(theme);
        }

        if (verticalLabels != null) {
            verticalLabels.updateTheme(theme);
        }

        pieChart.updateTheme(theme);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In pie mode, down picks a sector and shows the tooltip, and moves are not consumed.
        // Otherwise down shows the overlay at the touch point, moves drag the selection, and up or
        // cancel may hide it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // если смахиваем вверх/вниз, то отправляем в родительское вью
                downPoint.set(event.getX(), event.getY());
                if (pieChart.isShowing()) {
                    int selection = pieChart.hitTest(event.getX(), event.getY());
                    pieChart.setSelectedSector(selection);
                    invalidate();

                    showPieChartTooltip(event.getX(), event.getY());
                } else {
                    // If the overlay was already showing at down, releasing a tap hides it; if it
                    // was hidden, a plain tap leaves it open.
                    hideOverlayOnTapUp = showOverlay;
                    setTouchPositionX(downPoint.x);
                    // сделаем анимацию пикера только как свертывание/набухание
                    peekView.setTranslationX(getPeekTargetPosition());
                    setShowOverlay(true, true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pieChart.isShowing()) {
                    // все-таки если мы не по вертикали, то будем ловить движения
                    if (!dragging && Math.abs(downPoint.x - event.getX()) >= touchSlop) {
                        // Once horizontal travel reaches touchSlop, the parent is told not to
                        // intercept the rest of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        dragging = true;
                    }
                    setTouchPositionX(event.getX());
                    return true;
                }
                // Moves in pie mode are left unhandled.
                return false;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture always hides the overlay.
                hideOverlayOnTapUp = true;
                // далее обрабатываем как ACTION_UP
            case MotionEvent.ACTION_UP:
                if (dragging || hideOverlayOnTapUp) {
                    dragging = false;
                    setShowOverlay(false, true);
                    hideSelection();
                }
                return true;
        }

        return false;
    }

    /**
     * Centres the tooltip horizontally on the touch, with its top one and a half heights above it,
     * clamped inside the view. It starts half a height lower and transparent, then rises into
     * place. For example, a 200×80 tooltip at touch (50, 60) gets left −50→0 and top −60→0, and
     * starts at translationY 40. Scale animates back to 1, undoing the 0.8 from an animated hide.
     */
    private void showPieChartTooltip(float centerX, float centerY) {
        pieChartTooltip.updateView(pieChart.getSelectedSector());

        int pieChartTooltipWidth = pieChartTooltip.getWidth();
        int pieChartTooltipHeight = pieChartTooltip.getHeight();

        // считаем целевые координаты (крайние точки)
        float targetLeft = centerX - pieChartTooltipWidth * 0.5f;
        float targetTop = centerY - pieChartTooltipHeight * 1.5f;
        if (targetTop < 0) {
            targetTop = 0;
        }

        if (targetLeft < 0) {
            targetLeft = 0;
        } else if (targetLeft + pieChartTooltipWidth > getWidth()) {
            targetLeft = getWidth() - pieChartTooltipWidth;
        }

        pieChartTooltip.setPivotX(pieChartTooltipWidth * 0.5f);
        pieChartTooltip.setPivotY(pieChartTooltipHeight * 0.5f);
        pieChartTooltip.setTranslationX(targetLeft);
        pieChartTooltip.setTranslationY(targetTop + pieChartTooltipHeight * 0.5f);
        pieChartTooltip.setAlpha(0);
        pieChartTooltip.setVisibility(VISIBLE);

        pieChartTooltip.animate()
                .scaleX(1)
                .scaleY(1)
                .translationY(targetTop)
                .alpha(1)
                .start();
    }

    public void hidePieChartTooltip(boolean animate) {
        if (pieChartTooltip == null) {
            return;
        }
        // The animated path only fades and shrinks the tooltip, leaving it VISIBLE; the other path
        // makes it INVISIBLE at once.
        if (animate) {
            pieChartTooltip.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .alpha(0)
                    .start();
        } else {
            pieChartTooltip.setVisibility(INVISIBLE);
        }
    }

    /**
     * With no layer the card is centred. Otherwise it sits left of the selected point with a
     * sideSpace gap, or right of it when xPos − cardWidth − 2·sideSpace < 0, and is then clamped
     * into [sideSpace, width − sideSpace − cardWidth]. Example with width 1000, card 300 and
     * sideSpace 40: a point at 200 puts the card right, at 240; a point at 800 puts it left, at
     * 460.
     */
    private int getPeekTargetPosition() {
        int width = getWidth();
        int viewWidth = peekView.getWidth();
        if (peekView.layer == null) {
            return (width - viewWidth) / 2;
        } else {
            float xPos = peekView.layer.getAbsoluteHorizontalPosition(peekView.position);
            if (xPos - viewWidth - sideSpace * 2 < 0) {
                // попап находится справа от точки
                xPos += sideSpace;
            } else {
                // попап находится слева от точки
                xPos -= sideSpace + viewWidth;
            }
            if (xPos < sideSpace) {
                xPos = sideSpace;
            }
            if (xPos > width - (sideSpace + viewWidth)) {
                xPos = width - (sideSpace + viewWidth);
            }
            return Math.round(xPos);
        }
    }

    public void setTouchPositionX(float touchPositionX) {
        this.touchPositionX = touchPositionX;

        // Every touch move updates the selection at once.
        updateSelection();
    }

    /**
     * The animated path fades the card and, when hiding, drops it by 2% of the view height over
     * 150 ms; the other path sets only alpha. Only the layer whose chart is the selected chart may
     * show its marker; the others are hidden.
     */
    public void setShowOverlay(boolean showOverlay, boolean animate) {
        this.showOverlay = showOverlay;

        if (animate) {
            float height = getHeight();
            peekView.animate()
                    .alpha(showOverlay ? 1 : 0)
                    .translationY(showOverlay ? 0 : 0.02f * height)
                    .setDuration(150)
                    .start();
        } else {
            peekView.setAlpha(showOverlay ? 1 : 0);
        }

        // Refreshes the card's rows without grid layout animation.
        peekView.updateView(false);
        if (!showOverlay) {
            // Done after updateView, which may have made the touch area clickable, so a hidden
            // card ignores taps.
            peekView.touchAreaView.setClickable(false);
        }
        for (int i = 0, count = layers.size(); i < count; i++) {
            LayerController controller = (LayerController) layers.get(i);
            if (state.selectedChart == controller.layer.chart) {
                controller.selectionDrawable.setShow(showOverlay, animate);
            } else {
                controller.selectionDrawable.setShow(false, animate);
            }
        }
        invalidate();
    }

    public void setShowPieChart(boolean showPieChart, boolean animate) {
        // The card itself is never a click target here.
        peekView.setClickable(false);

        pieChart.setShow(showPieChart, animate);
        if (!showPieChart) {
            hidePieChartTooltip(animate);
        }

        invalidate();
    }

    /**
     * Uses the first active layer only; with none active, the selection is cleared.
     */
    private void updateSelection() {
        for (int i = 0, count = layers.size(); i < count; i++) {
            LayerController controller = (LayerController) layers.get(i);
            if (controller.layer.active) {
                int position = controller.layer.getHorizontalPosition(touchPositionX);
                setSelection(controller.layer.chart, position);
                return;
            }
        }

        setSelection(null, 0);
    }

    /**
     * Writes the selection into the shared state first, so the state is already current when the
     * overlay and card read it. A null chart also hides the overlay with animation.
     */
    public void setSelection(Chart selectedChart, int position) {
        state.setSelection(selectedChart, position);

        if (selectedChart == null) {
            setShowOverlay(false, true);
        }

        for (int i = 0, count = layers.size(); i < count; i++) {
            LayerController controller = (LayerController) layers.get(i);
            if (controller.layer.chart == selectedChart) {
                controller.setColumnPosition(position);
                // The card animates its data change only if it is visible and not fully
                // transparent.
                boolean animate = peekView.getVisibility() == VISIBLE && peekView.getAlpha() > 0;
                peekView.setData(controller.layer, position, animate);
            }
        }

        invalidate();
    }

    public void hideSelection() {
        setSelection(null, 0);
    }

    @Override
    public boolean setActiveColumns(List<Column> activeColumns) {
        boolean updated = super.setActiveColumns(activeColumns);

        if (!pieChart.isShowing()) {
            peekView.updateView(true);
        }

        updatePieChart(state.pieFromPosition, state.pieToPosition, true);
        hidePieChartTooltip(true);

        pieChart.clearSelection();
        invalidate();

        return updated;
    }

    @Override
    protected boolean isNeedDrawLayers() {
        // An opaque pie hides everything beneath it, so the layers need not be drawn.
        if (pieChart.isOpaque()) {
            return false;
        }

        return super.isNeedDrawLayers();
    }
}
