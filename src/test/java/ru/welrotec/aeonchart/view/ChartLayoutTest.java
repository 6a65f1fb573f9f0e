/*
 * Drives each chart card with real touch events and clicks inside a fully set-up MainActivity and
 * checks the ChartState that the card shares with its views. A card and its state are read by the
 * same list index, so a change made through the views can be checked in the model, and the other
 * way round. Touches go through dispatchTouchEvent, and idle() then runs the main looper one
 * second ahead so posted work and animations settle before the assertions. The pie test also draws
 * the chart, sleeps and draws again before touching it.
 */
package ru.welrotec.aeonchart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.robinhood.ticker.TickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.welrotec.aeonchart.MainActivity;
import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.Column;

/**
 * The chart card's jobs, through MainActivity as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2600dp")
public class ChartLayoutTest {
    /**
     * start() sets this before each test, and every helper reads its cards from it.
     */
    private ListView charts;

    @Before
    public void start() {
        // Each test starts from a newly set-up activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        charts = activity.findViewById(R.id.charts);
    }

    @Test
    public void rangePickerMovesTheChartRangeAndDates() {
        ChartState state = state(0);
        MainChartView chart = card(0).findViewById(R.id.chart);

        // Dragging moves the window without resizing it, so the spread keeps its value while the
        // start moves left.
        dragPicker(0, -100);

        assertEquals(0.75 - 100 / 379.0, state.chartRange.getStart(), 0.01);
        assertEquals(0.25, state.chartRange.getSpread(), 0.001);
        // The main chart's startRange must follow the model's start.
        assertEquals(state.chartRange.getStart(), chart.startRange, 1e-6);
        assertEquals("7 April 2019 - 10 April 2019", dateText(0, 0));
    }

    @Test
    public void togglesHideKeepOnlyAndRefuseTheLastColumn() {
        ChartState state = state(2);
        ToggleButtonCloudView cloud = card(2).findViewById(R.id.toggle_cloud);
        Column apples = state.chart.dataColumns.get(0);

        // A plain click turns Apples off in the model and in slice 0 of both the main chart and
        // the range chart.
        cloud.getChildAt(0).performClick();
        assertFalse(state.getActiveColumns().contains(apples));
        assertFalse(slice(card(2).findViewById(R.id.chart), 0, 0).isActive());
        assertFalse(slice(card(2).findViewById(R.id.range_chart), 0, 0).isActive());

        // A long click keeps only the pressed column, Oranges, active.
        cloud.getChildAt(1).performLongClick();
        assertEquals(List.of(state.chart.dataColumns.get(1)), state.getActiveColumns());

        // A click on the only active column is refused: the column stays active and the button
        // gets a shake animation.
        cloud.getChildAt(1).performClick();
        assertEquals(1, state.getActiveColumns().size());
        assertTrue(cloud.getChildAt(1).isActivated());
        assertNotNull("it shakes", cloud.getChildAt(1).getAnimation());
    }

    @Test
    public void touchSelectsThePointAndThePeekShowsItsValues() {
        ChartState state = state(0);
        // The tap lands at the pixel of point 12, so pickedPosition becomes 12 and the peek's
        // title shows that point's date.
        peek(0, 12);

        assertSame(state.chart, state.selectedChart);
        assertEquals(12, state.pickedPosition);
        PeekCardView peekView = card(0).findViewById(R.id.peek_view);
        assertEquals("Sat, 13 Apr 2019", ((TextView) peekView.findViewById(R.id.title)).getText().toString());
        GridLayout columns = peekView.findViewById(R.id.columns);
        NumberFormat format = NumberFormat.getNumberInstance();
        // The grid holds three cells for each column: cell 3i+1 shows the name and cell 3i+2 the
        // formatted value; the next test reads cell 3i as a percent.
        for (int i = 0; i < 2; i++) {
            Column column = state.chart.dataColumns.get(i);
            assertEquals(column.name, ticker(columns, 3 * i + 1));
            assertEquals(format.format(column.values[12]), ticker(columns, 3 * i + 2));
        }
    }

    @Test
    public void peekOnThePercentageChartShowsPercentsThatAddUpTo100() {
        // For point 12 of chart 4, the four percent cells are parsed and must add up to exactly
        // 100 after rounding.
        peek(4, 12);

        GridLayout columns = card(4).findViewById(R.id.columns);
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += Integer.parseInt(ticker(columns, 3 * i).replace("%", ""));
        }
        assertEquals(100, sum);
    }

    @Test
    public void peekClickZoomsIntoTheDayAndZoomOutRestoresTheSpread() {
        ChartState state = state(0);
        MainChartView chart = card(0).findViewById(R.id.chart);
        ViewFlipper title = card(0).findViewById(R.id.title_flipper);
        peek(0, 12);

        // Clicking the peek area zooms into the selected day.
        card(0).findViewById(R.id.peek_touch_area).performClick();
        idle();

        assertTrue(state.isZoomed());
        // The day chart has 24 points, starts at the overview's point 12, and is drawn as the main
        // chart's last layer.
        assertEquals(24, state.zoomedChart.mainAxis.values.length);
        assertEquals(state.chart.mainAxis.values[12], state.zoomedChart.mainAxis.values[0]);
        assertSame(state.zoomedChart, chart.layers.get(chart.layers.size() - 1).layer.chart);
        assertEquals(1, title.getDisplayedChild());
        assertEquals("Zoom Out", ((TextView) title.getCurrentView()).getText().toString());
        // Child 1 of the date flipper shows the zoomed day, including the week day.
        assertEquals("Sat, 13 April 2019", dateText(0, 1));

        // The title flipper now shows Zoom Out, and clicking it zooms back.
        title.performClick();
        idle();

        assertFalse(state.isZoomed());
        assertEquals(0, title.getDisplayedChild());
        // The spread returns to 0.25, and the day layer stays in the list but becomes inactive.
        assertEquals(0.25, state.chartRange.getSpread(), 1e-6);
        assertTrue(chart.layers.get(0).layer.active);
        assertFalse("the day fades out", chart.layers.get(1).layer.active);
    }

    @Test
    public void zoomIntoADayWithoutDataStaysOnTheOverview() {
        ChartState state = state(0);
        MainChartView chart = card(0).findViewById(R.id.chart);
        peek(0, 12);
        state.chart.mainAxis.values[12] += TimeUnit.DAYS.toMillis(365); // 12 April 2020: no day file ships

        // Because point 12 now falls a year later, no day chart loads, and the card must stay on
        // the overview with one layer and both flippers on child 0.
        card(0).findViewById(R.id.peek_touch_area).performClick();
        idle();

        assertFalse(state.isZoomed());
        assertEquals(1, chart.layers.size());
        assertEquals(0, ((ViewFlipper) card(0).findViewById(R.id.title_flipper)).getDisplayedChild());
        assertEquals(0, ((ViewFlipper) card(0).findViewById(R.id.date_flipper)).getDisplayedChild());
    }

    @Test
    public void zoomOnTheSingleColumnChartShowsItsColumnsBelow() {
        ViewFlipper bottom = card(3).findViewById(R.id.bottom_flipper);
        // The overview shows child 0 of the bottom flipper.
        assertEquals(0, bottom.getDisplayedChild());
        peek(3, 12);

        // The assertions that follow run without idle(), so the bottom flipper switches during the
        // click itself.
        card(3).findViewById(R.id.peek_touch_area).performClick();

        assertEquals(1, bottom.getDisplayedChild());
        ToggleButtonCloudView cloud = card(3).findViewById(R.id.toggle_cloud);
        assertEquals(View.VISIBLE, cloud.getChildAt(0).getVisibility());
        assertEquals("Views", ((TextView) cloud.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void percentageChartZoomsIntoThePieAndBack() throws Exception {
        ChartState state = state(4);
        MainChartView chart = card(4).findViewById(R.id.chart);
        RangeView picker = card(4).findViewById(R.id.range);
        // A large drag to the left, then a peek at point 1; on the percentage chart, zooming shows
        // a pie instead of a day chart.
        dragPicker(4, -400);
        peek(4, 1);

        card(4).findViewById(R.id.peek_touch_area).performClick();
        idle();

        assertTrue(state.showPieChart);
        assertEquals(0, state.pieRangeFrom);
        // The picker is then split into six sections, and its window starts at the second one
        // (1/6).
        assertEquals(6, picker.getSections());
        assertEquals(1 / 6f, picker.getStartPosition(), 1e-6);

        // The pie's positions follow the picker, now moved by 60 px.
        dragPicker(4, 60);
        assertEquals(2, state.pieFromPosition);
        assertEquals(3, state.pieToPosition);

        // The test draws, sleeps and draws again before the tap, which lands just left of centre
        // and 60 px below it.
        draw(chart);
        Thread.sleep(400);
        draw(chart);
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f - 1, chart.getHeight() / 2f + 60);
        // The tooltip is the chart's last child view.
        PieChartTooltipView tooltip = (PieChartTooltipView) chart.getChildAt(chart.getChildCount() - 1);
        Column apples = state.chart.dataColumns.get(0);
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        assertEquals("Apples", ((TextView) tooltip.findViewById(R.id.title)).getText().toString());
        // The value shown is Apples' value at index 2, formatted for the locale.
        assertEquals(NumberFormat.getNumberInstance().format(apples.values[2]),
                ((TextView) tooltip.findViewById(R.id.value)).getText().toString());

        // Clicking the title flipper leaves the pie, and the picker goes back to zero sections.
        card(4).findViewById(R.id.title_flipper).performClick();
        idle();

        assertFalse(state.showPieChart);
        assertEquals(0, picker.getSections());
        assertEquals(0, ((ViewFlipper) card(4).findViewById(R.id.title_flipper)).getDisplayedChild());
    }

    private ChartLayout card(int index) {
        // Child index equals card index only because every card is laid out on the tall screen.
        return (ChartLayout) charts.getChildAt(index);
    }

    private ChartState state(int index) {
        return (ChartState) charts.getAdapter().getItem(index);
    }

    private String dateText(int index, int child) {
        ViewFlipper dates = card(index).findViewById(R.id.date_flipper);
        return ((TextView) dates.getChildAt(child)).getText().toString();
    }

    private static ChartLayer.Slice slice(BaseChartView chart, int layer, int slice) {
        return chart.layers.get(layer).layer.slices.get(slice);
    }

    private static String ticker(GridLayout columns, int index) {
        return ((TickerView) columns.getChildAt(index)).getText();
    }

    /** Drags the picker's window from its middle by dx pixels. */
    private void dragPicker(int index, float dx) {
        RangeView picker = card(index).findViewById(R.id.range);
        // x is the pixel centre of the window, because positions are fractions of the picker's
        // width.
        float x = picker.getWidth() * (picker.getStartPosition() + picker.getEndPosition()) / 2;
        float y = picker.getHeight() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, x, y);
        // The drag is split into two moves, and the up event lands where the last move ended.
        touch(picker, MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touch(picker, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(picker, MotionEvent.ACTION_UP, x + dx, y);
        idle();
    }

    /** Taps the main chart over the point at the given position. */
    private void peek(int index, int position) {
        MainChartView chart = card(index).findViewById(R.id.chart);
        // The tap uses layer 0's own mapping from index to pixel, so it hits the point at the
        // chart's current scale.
        float x = chart.layers.get(0).layer.getAbsoluteHorizontalPosition(position);
        touch(chart, MotionEvent.ACTION_DOWN, x, 200);
        touch(chart, MotionEvent.ACTION_UP, x, 200);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time is 0 and the event time is now, and the event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void draw(View view) {
        // Drawing into a bitmap that is thrown away only runs the view's draw path.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle() {
        // Moves the paused main looper one second ahead, running every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
