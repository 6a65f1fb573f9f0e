/*
 * Hosts the chart list screen and its day/night theme switch. onCreate restores the night-mode
 * flag, sets up the status bar, takes the shared ChartManager from the application object, and
 * gives a retained StateFragment's chart list to ChartsAdapter so the list outlives activity
 * recreation. The night-mode button goes through onClick to setNightMode. setNightMode rebuilds
 * the CustomTheme and pushes it into ContainerLayout, optionally over a bitmap snapshot of the old
 * look for the reveal. It then recolors the title, icon and status bar.
 */
package ru.welrotec.aeonchart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.welrotec.aeonchart.model.ChartManager;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.ChartsAdapter;
import ru.welrotec.aeonchart.view.ContainerLayout;
import ru.welrotec.aeonchart.view.CustomTheme;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Bundle key that onSaveInstanceState writes and onCreate reads back.
     */
    final String STATE_NIGHT_MODE = "night_mode";
    public CustomTheme currentTheme;
    private ChartManager chartManager;
    private ContainerLayout containerLayout;
    private ImageButton nightModeButton;
    private ListView chartsListView;
    private ChartsAdapter adapter;
    /**
     * Tracks the applied theme; setNightMode is the only place that changes it after restore.
     */
    private boolean nightMode = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_NIGHT_MODE, nightMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On first launch the bundle is null, so day mode stays the default.
        if (savedInstanceState != null) {
            nightMode = savedInstanceState.getBoolean(STATE_NIGHT_MODE, false);
        }

        // Must follow the restore above: from API 23 this reaches updateStatusBarTint, which reads
        // nightMode.
        configureStatusBar();

        // The cast requires the application object to be MainApplication, whose onCreate built
        // this manager.
        chartManager = ((MainApplication)getApplication()).getChartManager();

        super.onCreate(savedInstanceState);

        // After recreation the retained fragment is found here still holding its list; on first
        // launch it is null and a fresh one, with a null list, is added.
        StateFragment stateFragment = (StateFragment)
                getFragmentManager().findFragmentByTag("chart_state");
        if (stateFragment == null) {
            stateFragment = new StateFragment();
            getFragmentManager().beginTransaction().add(stateFragment, "chart_state").commit();
        }

        adapter = new ChartsAdapter(this, chartManager, stateFragment.savedCharts);
        // The fragment now points at the adapter's list, so the next recreation passes the same
        // list back in.
        stateFragment.savedCharts = adapter.charts;

        setContentView(R.layout.activity_main);

        containerLayout = (ContainerLayout) findViewById(R.id.container_layout);
        nightModeButton = (ImageButton) findViewById(R.id.night_mode);
        nightModeButton.setOnClickListener(this);

        chartsListView = (ListView) findViewById(R.id.charts);
        chartsListView.setAdapter(adapter);
        chartsListView.setDivider(null);

        // No reveal here, because the layout has no previous look to animate from yet.
        setNightMode(nightMode, false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureStatusBar() {
        int currentApiVersion = Build.VERSION.SDK_INT;

        // setStatusBarColor does not exist before API 21, so older devices keep the default bar.
        if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP) return;

        final Window window = getWindow();
        final View decorView = window.getDecorView();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // The light-status-bar flag needs API 23, so older versions only get the layout flags.
        if (currentApiVersion < Build.VERSION_CODES.M) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            updateStatusBarTint();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void updateStatusBarTint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            int lightFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | layoutFlags;
            // Night mode omits the light flag so status icons stay light on dark content; day mode
            // adds it for dark icons.
            int flags = nightMode ? layoutFlags : lightFlag;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.night_mode:
                // Taps during a running reveal are ignored, so a second toggle cannot start over
                // an unfinished animation.
                if (!containerLayout.isRevealing()) {
                    toggleNightMode();
                }
                break;
        }
    }

    /**
     * Toggles night mode on and off, performing a color reveal transition accordingly.
     */
    private void toggleNightMode() {
        setNightMode(!nightMode, true);
    }

    /**
     * Switches current theme to night or day mode, with or without requiring a color reveal.
     *
     * @param isNightMode  is dark theme supposed to be used
     * @param needsReveal  should color reveal animation be played
     */
    void setNightMode(final boolean isNightMode, final boolean needsReveal) {
        nightMode = isNightMode;

        containerLayout.cancelReveal();

        currentTheme = new CustomTheme(isNightMode, getResources());

        if (needsReveal) {
            // The snapshot must be taken before updateTheme so it holds the old colors, which
            // animateReveal then uncovers starting from the button.
            Bitmap oldState = renderViewInBitmap(containerLayout);
            containerLayout.updateTheme(currentTheme);
            containerLayout.animateReveal(oldState, true, nightModeButton);
        } else {
            containerLayout.updateTheme(currentTheme);
        }

        ((TextView)findViewById(R.id.toolbar_title)).setTextColor(
                isNightMode ? Color.WHITE : Color.BLACK);
        nightModeButton.setImageResource(isNightMode ? R.drawable.ic_moon_white : R.drawable.ic_moon_grey);

        updateStatusBarTint();
    }

    /**
     * Renders contents of the specified view into a {@link Bitmap} instance.
     *
     * @param view The view to render.
     *
     * @return The bitmap with the view.
     */
    private Bitmap renderViewInBitmap(View view) {
        // Sized to the view at call time; ARGB_8888 uses 4 bytes per pixel, so 1080x1920 takes
        // about 8.3 MB. It is reached only from a click, after layout, so the size is not zero.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Headless fragment kept across recreation by setRetainInstance, carrying the chart list
     * between activity instances.
     */
    public static class StateFragment extends Fragment {
        public ArrayList<ChartState> savedCharts;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
