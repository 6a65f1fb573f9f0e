/*
 * Drives MainActivity under Robolectric with native graphics on a very tall screen, so the chart
 * list lays out a row for every chart at once. Each test builds a fresh activity through setup()
 * and checks one thing: the list against the chart manager, the texts of each card, the night-mode
 * button, or the state kept across recreate(). finishReveal and render work together, because the
 * reveal runs on the wall clock and only moves on when the container draws. So a test sleeps and
 * then draws before it uses the button again.
 */
package ru.welrotec.aeonchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.view.ContainerLayout;

/**
 * Starts the app as Android would; the first test writes its window to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2600dp")
public class MainActivityTest {

    @Test
    public void startsWithOneCardPerChartAndRendersIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) activity.getApplication();

        ListView charts = activity.findViewById(R.id.charts);
        // The count comes from the same ChartManager that the activity reads, so the test does not
        // hard-code how many charts there are.
        int loaded = app.getChartManager().getOverviewCharts().size();
        assertEquals(loaded, charts.getAdapter().getCount());
        // getChildCount counts only rows that were laid out, so this equality relies on the
        // tall-screen qualifier fitting every card.
        assertEquals(loaded, charts.getChildCount());

        // The path is relative, so the file lands under the working directory of the test run.
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 has no effect for PNG, because PNG is lossless.
            render(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The test only checks that native drawing produced a non-empty file; it compares no
        // pixels.
        assertTrue(png.length() > 0);
    }

    @Test
    public void listsTheFiveChartsWithTitlesDatesAndToggles() {
        ListView charts = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.charts);
        // These are the expected visible toggle titles for each card, in order; the fourth card
        // expects none.
        String[][] toggles = {{"Joined", "Left"}, {"Views", "Shares"}, {"Apples", "Oranges", "Lemons", "Pears"},
                {}, {"Apples", "Oranges", "Lemons", "Pears"}};

        assertEquals(5, charts.getChildCount());
        for (int i = 0; i < 5; i++) {
            View card = charts.getChildAt(i);
            assertEquals("Chart #" + (i + 1), text(card, R.id.chart_title));
            ViewFlipper dates = card.findViewById(R.id.date_flipper);
            // Child 0 of the date flipper holds the overview's range text; the zoom tests read
            // child 1 for the zoomed day.
            assertEquals("10 April 2019 - 13 April 2019", ((TextView) dates.getChildAt(0)).getText().toString());

            ViewGroup cloud = card.findViewById(R.id.toggle_cloud);
            int shown = 0;
            // The cloud may hold hidden toggles, so only visible children are counted, and that
            // count also indexes the expected titles.
            for (int j = 0; j < cloud.getChildCount(); j++) {
                View toggle = cloud.getChildAt(j);
                if (toggle.getVisibility() == View.VISIBLE) {
                    assertEquals(toggles[i][shown++], text(toggle, R.id.title));
                }
            }
            // This catches toggles that are missing, which the loop alone would not notice.
            assertEquals(toggles[i].length, shown);
        }
    }

    @Test
    public void nightModeButtonSwitchesThemeBothWaysOnceRevealEnds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContainerLayout container = activity.findViewById(R.id.container_layout);
        View button = activity.findViewById(R.id.night_mode);
        TextView title = activity.findViewById(R.id.toolbar_title);
        TextView chartTitle = activity.findViewById(R.id.chart_title);

        // The first click turns night mode on, and the text colors change to white at once, while
        // the reveal is still running.
        button.performClick();
        assertTrue(activity.currentTheme.nightMode);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, chartTitle.getCurrentTextColor());
        assertTrue(container.isRevealing());

        button.performClick();
        assertTrue("a click during the reveal is ignored", activity.currentTheme.nightMode);

        // Only after the reveal has finished does a click switch back to day mode with black text.
        finishReveal(container);
        button.performClick();
        assertFalse(activity.currentTheme.nightMode);
        assertEquals(0xFF000000, title.getCurrentTextColor());
        assertEquals(0xFF000000, chartTitle.getCurrentTextColor());
    }

    @Test
    public void recreationKeepsNightModeAndEachChartsState() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The test turns night mode on and waits for the reveal to end, so the saved state
        // includes the night theme.
        activity.findViewById(R.id.night_mode).performClick();
        finishReveal(activity.findViewById(R.id.container_layout));
        ListView charts = activity.findViewById(R.id.charts);
        ((ViewGroup) charts.getChildAt(0).findViewById(R.id.toggle_cloud)).getChildAt(0).performClick();
        ChartState second = (ChartState) charts.getAdapter().getItem(1);
        // Point 12 of chart 1 is selected through the model, so the click on the peek area has a
        // point to zoom into.
        second.setSelection(second.chart, 12);
        charts.getChildAt(1).findViewById(R.id.peek_touch_area).performClick();

        // recreate() builds a new activity from the saved state, so every view looked up after
        // this line is a new object.
        activity = controller.recreate().get();
        charts = activity.findViewById(R.id.charts);
        assertTrue(activity.currentTheme.nightMode);
        ChartState first = (ChartState) charts.getAdapter().getItem(0);
        assertEquals(1, first.getActiveColumns().size());
        assertEquals("Left", first.getActiveColumns().get(0).name);
        // The new toggle's activated state must match the restored model, not just the model on
        // its own.
        assertFalse(((ViewGroup) charts.getChildAt(0).findViewById(R.id.toggle_cloud)).getChildAt(0).isActivated());
        assertTrue(((ChartState) charts.getAdapter().getItem(1)).isZoomed());
        // Child 1 of the title flipper shows that the zoom was restored in the views as well.
        assertEquals(1, ((ViewFlipper) charts.getChildAt(1).findViewById(R.id.title_flipper)).getDisplayedChild());
    }

    /** The reveal runs on the wall clock as the container draws. */
    private static void finishReveal(ContainerLayout container) throws InterruptedException {
        // The test expects 400 ms to outlast the reveal; if it does not, the assertion below
        // fails.
        Thread.sleep(400);
        // Drawing is what lets the container see the time that has passed.
        render(container);
        assertFalse(container.isRevealing());
    }

    /**
     * Draws a view that has already been laid out into a new ARGB bitmap of the same size;
     * createBitmap throws if the width or height is zero.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
