/*
 * Coordinates a main chart, a picker chart with its range selector, a cloud of toggle buttons and
 * three ViewFlippers (title, date and bottom area) inside one LinearLayout. Selector moves are
 * mapped through the picker's target range into a 0..1 chart range, which is stored in the
 * ChartState, pushed to the main chart and used to refresh the date label. Tapping the peek area
 * zooms in: a regular chart loads one day as an extra chart layer, while a percentage chart
 * switches to a pie over a window of up to seven points. Tapping the title zooms back out and
 * restores the range spread saved before the zoom. setState must run before any listener callback,
 * since every callback reads the state. The view also paints its own header band, content
 * background and two shadow gradients.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.welrotec.aeonchart.MainApplication;
import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.ZoomOutDrawable;
import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.Column;
import ru.welrotec.aeonchart.util.CustomDateFormat;

@SuppressWarnings("SuspiciousNameCombination")
public class ChartLayout extends LinearLayout implements RangeView.Listener, ThemableView, ToggleButtonCloudView.Listener, View.OnClickListener,
		BaseChartView.Listener {

	private ViewFlipper titleFlipper;
	private ViewFlipper dateFlipper;
	private ViewFlipper bottomFlipper;

	/**
	 * Fills everything below the top padding; recolored by updateTheme.
	 */
	private Paint contentPaint = new Paint();
	/**
	 * Fills the band covered by the top padding; recolored by updateTheme.
	 */
	private Paint separatorPaint = new Paint();

	/**
	 * When false, onDraw skips the top shadow; the bottom shadow is always drawn.
	 */
	public boolean drawTopShadow = true;
	private GradientDrawable shadowDrawableTop;
	private GradientDrawable shadowDrawableBottom;
	/**
	 * Two density-independent pixels in physical pixels, e.g. 6 px at density 3.
	 */
	private int shadowHeight;

	// first four: current year/day-of-year of range start and end, last four: last displayed values
	private int[] dateRangeData = new int[8];

	private TextView chartTitleView;
	private RangeView pickerView;
	private MainChartView mainChart;
	private BaseChartView pickerChart;
	private ToggleButtonCloudView toggleButtonsView;

	/**
	 * Null until setState runs; the listener callbacks dereference it without a check.
	 */
	private ChartState state;

	/**
	 * Reused by updateDateRange, which clears it on each rebuild.
	 */
	private StringBuilder dateBuilder = new StringBuilder();
	private CustomDateFormat dateFormat;
	/**
	 * Application-wide calendar shared with dateFormat; performZoomIn and updateDateRange move its
	 * time on every call.
	 */
	private Calendar calendar;

	public ChartLayout(Context context) {
		this(context, null);
	}

	public ChartLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Cast fails unless the application class is MainApplication.
		MainApplication app = (MainApplication) getContext().getApplicationContext();
		calendar = app.getCalendar();
		dateFormat = new CustomDateFormat(context, calendar, true, true, false, false);

		// ViewGroups skip onDraw by default; this enables the header, background and shadow
		// painting.
		setWillNotDraw(false);
		contentPaint.setColor(0xFFFFFFFF);
		separatorPaint.setColor(0xFFF0F0F0);

		shadowHeight = (int) (getResources().getDisplayMetrics().density * 2);
		int[] colors = new int[] { Color.argb(32, 0, 0, 0), Color.argb(0, 0, 0, 0) };
		shadowDrawableTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		colors = new int[2]; // the top shadow keeps the array it was given
		colors[0] = Color.argb(16, 0, 0, 0);
		colors[1] = Color.argb(0, 0, 0, 0);
		shadowDrawableBottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleFlipper = (ViewFlipper) findViewById(R.id.title_flipper);
		dateFlipper = (ViewFlipper) findViewById(R.id.date_flipper);
		bottomFlipper = (ViewFlipper) findViewById(R.id.bottom_flipper);

		TextView zoomOutTextView = (TextView) titleFlipper.findViewById(R.id.zoom_out);
		if (Build.VERSION.SDK_INT < 21) {
			zoomOutTextView.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		float density = getResources().getDisplayMetrics().density;
		ZoomOutDrawable drawable = new ZoomOutDrawable(density, zoomOutTextView.getCurrentTextColor());
		// setCompoundDrawables draws only with bounds already set, so the drawable's minimum size
		// is applied here.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		zoomOutTextView.setCompoundDrawables(drawable, null, null, null);
		zoomOutTextView.setCompoundDrawablePadding((int) (density * 8));

		chartTitleView = (TextView) findViewById(R.id.chart_title);

		mainChart = (MainChartView) findViewById(R.id.chart);
		pickerChart = (BaseChartView) findViewById(R.id.range_chart);
		pickerView = (RangeView) findViewById(R.id.range);
		toggleButtonsView = (ToggleButtonCloudView) findViewById(R.id.toggle_cloud);

		// The peek area inside the main chart is routed to onClick, which starts performZoomIn.
		mainChart.findViewById(R.id.peek_touch_area).setOnClickListener(this);

		mainChart.setListener(this);
		titleFlipper.setOnClickListener(this);
		pickerView.setListener(this);
		toggleButtonsView.setListener(this);
		// The title only becomes clickable once zoomed, so the zoom-out path in onClick is
		// reachable only from a zoomed view.
		titleFlipper.setClickable(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int width = getWidth();
		// The top padding is treated as the header height.
		int actionBarHeight = getPaddingTop();
		shadowDrawableTop.setBounds(0, 0, width, shadowHeight);
		// The bottom shadow sits in the lower half of shadowHeight just above the padding edge,
		// e.g. padding 168 and shadowHeight 6 give rows 165 to 168.
		shadowDrawableBottom.setBounds(0, actionBarHeight - shadowHeight / 2, width, actionBarHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float w = getWidth();
		float h = getHeight();
		float actionBarHeight = getPaddingTop();
		canvas.drawRect(0, 0, w, actionBarHeight, separatorPaint);
		canvas.drawRect(0, actionBarHeight, w, h, contentPaint);

		if (drawTopShadow) {
			shadowDrawableTop.draw(canvas);
		}
		shadowDrawableBottom.draw(canvas);
	}

	@Override
	public void updateTheme(CustomTheme theme) {
		contentPaint.setColor(theme.contentColor);
		separatorPaint.setColor(theme.footerColor);
		int textColor = theme.nightMode ? 0xFFFFFFFF : 0xFF000000;
		((TextView) titleFlipper.getChildAt(0)).setTextColor(textColor);
		((TextView) dateFlipper.getChildAt(0)).setTextColor(textColor);
		((TextView) dateFlipper.getChildAt(1)).setTextColor(textColor);
		invalidate();
	}

	public void setState(ChartState state) {
		// Compared by identity: passing the same object again, even after mutating it, does
		// nothing.
		if (state == this.state) {
			return;
		}

		this.state = state;

		chartTitleView.setText(state.chart.title);
		mainChart.setState(state);
		pickerChart.setState(state);

		// Restores a saved pie view without animation, using the pie window and positions already
		// stored in the state.
		if (state.showPieChart) {
			switchFlipper(titleFlipper, 1, false);
			switchFlipper(dateFlipper, 1, false);
			titleFlipper.setClickable(true);
			zoomIntoPieChart(false);

		} else {
			boolean isZoomed = state.isZoomed();
			switchFlipper(titleFlipper, isZoomed ? 1 : 0, false);
			switchFlipper(dateFlipper, isZoomed ? 1 : 0, false);
			titleFlipper.setClickable(state.isZoomed());

			// Picker layer 1 holds the zoomed day and layer 0 the overview.
			pickerChart.fitLayer(isZoomed ? 1 : 0, false);
			setBottomFlipperPosition(isZoomed ? 1 : 0, false);
		}

		// Runs after both charts have the new state, so the selector scale matches their ranges.
		pickerView.updateScale(pickerChart, mainChart);
		toggleButtonsView.updateView(state);
		updateDateRange();
	}

	private void setBottomFlipperPosition(int position, boolean animate) {
		// Skips this step when the layout has no bottom flipper.
		if (bottomFlipper == null) {
			return;
		}
		// if already in the position then do not run animation
		if (bottomFlipper.getDisplayedChild() == position) {
			return;
		}

		Context context = getContext();
		if (!animate) {
			bottomFlipper.setOutAnimation(null);
			bottomFlipper.setInAnimation(null);

		} else if (position == 1) {
			bottomFlipper.setOutAnimation(context, R.anim.zoom_center_fade_out);
			bottomFlipper.setInAnimation(context, R.anim.fade_in);
			toggleButtonsView.animateButtons(1);
		} else {
			bottomFlipper.setOutAnimation(context, R.anim.fade_out);
			bottomFlipper.setInAnimation(context, R.anim.zoom_center_fade_in);
			toggleButtonsView.animateButtons(0);
		}
		bottomFlipper.setDisplayedChild(position);
	}

	@Override
	public void onPositionChange(RangeView rangeView, float oldStartPosition, float oldEndPosition) {
		updateChartRange();
	}

	@Override
	public void onAnimatedTransitionStarted(RangeView rangeView, float startPosition, float endPosition) {
		// In pie mode the main chart keeps its time scale; the pie is only recomputed when the
		// transition finishes.
		if (!state.showPieChart) {
			mainChart.setAutoScaled(false);
			double startTime = transformRangePickerValue(startPosition);
			double endTime = transformRangePickerValue(endPosition);
			mainChart.updateScale(startTime, endTime, true);
		}
	}

	/**
	 * Maps a selector position 0..1 into the picker's target range, e.g. targetStartRange 0.2,
	 * targetEndRange 0.6 and position 0.5 give 0.4.
	 */
	private double transformRangePickerValue(float position) {
		return pickerChart.targetStartRange + position * (pickerChart.targetEndRange - pickerChart.targetStartRange);
	}

	@Override
	public void onAnimatedTransitionFinished(RangeView rangeView, boolean interrupted) {
		// Auto-scaling is restored even after an interrupted transition.
		mainChart.setAutoScaled(true);
		if (state.showPieChart) {
			double startTime = transformRangePickerValue(pickerView.getStartPosition());
			double endTime = transformRangePickerValue(pickerView.getEndPosition());

			int valuesLength = state.chart.mainAxis.values.length;

			// Fractions become point indices by truncation, e.g. 100 values with start 0.305 and
			// end 0.315 give indices 30 and 31.
			state.pieFromPosition = (int) (valuesLength * startTime);
			state.pieToPosition = (int) (valuesLength * endTime);

			mainChart.updatePieChart(state.pieFromPosition, state.pieToPosition, true);
			updateDateRange();
		}
	}

	private void updateChartRange() {
		double rangeFrom = transformRangePickerValue(pickerView.getStartPosition());
		double rangeTo = transformRangePickerValue(pickerView.getEndPosition());
		// The state keeps the range as floats while the main chart gets the full doubles.
		state.chartRange.setRange((float) rangeFrom, (float) rangeTo);
		mainChart.setRange(rangeFrom, rangeTo);
		updateDateRange();
	}

	@Override
	public void onSelectionChanged(ToggleButtonCloudView toggleButtonCloudView) {
		List<String> names = toggleButtonCloudView.getSelectedColumnNames();
		// The state resolves the selected names into Column objects, which both charts then share.
		state.setActiveColumns(names);
		List<Column> columns = state.getActiveColumns();

		mainChart.setActiveColumns(columns);
		mainChart.updateScale(true);

		pickerChart.setActiveColumns(columns);
		pickerChart.updateScale(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.title_flipper:
				performZoomOut();
				break;

			case R.id.peek_touch_area:
				performZoomIn();
				break;
		}
	}

	private void performZoomIn() {
		Chart selectedChart = state.selectedChart;
		// Percentage charts always zoom; other charts need a selected chart that is not already
		// zoomed.
		if (state.chart.percentage || (selectedChart != null && !selectedChart.zoomed)) {
			int pickedIndex = state.pickedPosition;
			mainChart.hideSelection();

			if (!state.chart.percentage) {
				long pickedDate = selectedChart.mainAxis.values[pickedIndex];

				calendar.setTimeInMillis(pickedDate);
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so one is added before the date is passed to
				// zoomIn.
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				state.zoomIn(year, month, day);
				if (!state.isZoomed()) {
					// the day's data could not be loaded: stay on the overview
					return;
				}
			}

			switchFlipper(titleFlipper, 1, true);
			switchFlipper(dateFlipper, 1, true);
			titleFlipper.setClickable(true);

			if (state.chart.percentage) {

				// Saved so performZoomOut can restore the same spread.
				state.preZoomSpread = state.chartRange.getSpread();
				long[] values = state.chart.mainAxis.values;

				// Builds a seven-point window centered on the picked point, shifted to stay inside
				// the axis: picked 1 in 100 values gives 0..6, and picked 98 gives 95..101,
				// shifted by 2 to 93..99.
				int rangeFrom = pickedIndex - 3;
				int rangeTo = pickedIndex + 3;
				if (rangeFrom < 0) {
					rangeTo -= rangeFrom;
					rangeFrom = 0;
				}
				int overRange = rangeTo - (values.length - 1);
				if (overRange > 0) {
					rangeFrom -= overRange;
					rangeTo -= overRange;
				}

				state.showPieChart = true;
				state.pieRangeFrom = rangeFrom;
				state.pieRangeTo = rangeTo;
				state.pieFromPosition = pickedIndex;
				// The pie initially covers the single interval from the picked point to the next
				// one.
				state.pieToPosition = pickedIndex + 1;

				mainChart.updatePieChart(state.pieFromPosition, state.pieToPosition, false);
				mainChart.setShowPieChart(state.showPieChart, true);

				zoomIntoPieChart(true);
				updateDateRange();
				return;
			}

			List<Column> activeColumns = state.getActiveColumns();
			mainChart.addChartLayer(state.zoomedChart, activeColumns, true);
			pickerChart.addChartLayer(state.zoomedChart, activeColumns, true);

			// The calendar still holds the picked date set above, so the scrolled range spans one
			// day from that instant.
			long startTimestamp = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			long endTimestamp = calendar.getTimeInMillis();
			mainChart.scrollToDateRange(startTimestamp, endTimestamp, true);
			// Stores the main chart's target range after the scroll so state and chart agree.
			state.chartRange.setRange((float) mainChart.targetStartRange, (float) mainChart.targetEndRange);

			// Fits the picker to the zoomed layer and updates the toggle buttons before the labels
			// and bottom area change.
			pickerChart.fitLayer(1, true);

			toggleButtonsView.updateView(state);

			updateDateRange();
			setBottomFlipperPosition(1, true);
		}
	}

	private void zoomIntoPieChart(boolean animated) {
		long[] values = state.chart.mainAxis.values;

		// The picker shows exactly the pie window's timestamps.
		pickerChart.scrollToDateRange(values[state.pieRangeFrom], values[state.pieRangeTo], animated);

		// Each section is one interval of the window, so selector positions are index offsets
		// divided by the section count, e.g. window 93..99 with pie 98..99 gives 5/6 to 6/6.
		int sections = state.pieRangeTo - state.pieRangeFrom;
		pickerView.setSections(sections);
		pickerView.setRange((state.pieFromPosition - state.pieRangeFrom) / (float) sections,
				(state.pieToPosition - state.pieRangeFrom) / (float) sections, animated);
	}

	private void performZoomOut() {
		switchFlipper(titleFlipper, 0, true);
		switchFlipper(dateFlipper, 0, true);
		titleFlipper.setClickable(false);

		if (state.chart.percentage) {
			state.showPieChart = false;
			mainChart.setShowPieChart(false, true);
			// Zero sections turns off the selector's sectioning.
			pickerView.setSections(0);

		} else {
			mainChart.removeChartLayer();
			pickerChart.removeChartLayer();

		}
		pickerChart.fitLayer(0, true);

		mainChart.hideSelection();
		// restore the pre-zoom spread around the current center, clamped to [0, 1]
		double center = state.chartRange.getCenter();
		double halfSpread = state.preZoomSpread / 2.0;

		double rangeFrom = center - halfSpread;
		if (rangeFrom < 0) {
			rangeFrom = 0;
		}
		// Example: center 0.9 and saved spread 0.4 give 0.7..1.1, which is shifted back by 0.1 to
		// 0.6..1.
		double rangeTo = rangeFrom + (halfSpread * 2);
		if (rangeTo > 1) {
			double over = rangeTo - 1;
			rangeFrom = rangeFrom - over;
			if (rangeFrom < 0) {
				rangeFrom = 0;
			}
			rangeTo = 1;
		}

		state.chartRange.setRange((float) rangeFrom, (float) rangeTo);
		mainChart.setRange(rangeFrom, rangeTo, true);

		// Runs after the range is restored, so updateDateRange below sees the overview state.
		state.zoomOut();
		toggleButtonsView.updateView(state);
		updateDateRange();
		setBottomFlipperPosition(0, true);
	}

	@Override
	public void onCurrentRangeChanged(BaseChartView chartView, boolean animated) {
		// Rescales the selector only for animated changes outside pie mode.
		if (animated && !state.showPieChart) {
			pickerView.updateScale(pickerChart, mainChart);
		}
	}

	private void updateDateRange() {
		// Dates come from the main chart's target fractions scaled over its time span, starting at
		// minTime.
		long dateFrom = (long) (mainChart.minTime + (mainChart.targetStartRange * mainChart.timeRange));
		long dateTo = (long) (mainChart.minTime + mainChart.targetEndRange * mainChart.timeRange);
		if (state.showPieChart) {
			double rangeFrom = transformRangePickerValue(pickerView.getStartPosition());
			double rangeTo = transformRangePickerValue(pickerView.getEndPosition());

			// In pie mode the label instead follows the selector mapped over the picker chart's
			// time span.
			dateTo = (long) (pickerChart.minTime + (rangeTo * pickerChart.timeRange));
			dateFrom = (long) (pickerChart.minTime + (rangeFrom * pickerChart.timeRange));
		}
		// The end moves back two hours before its day is read, so an end within the first two
		// hours of a day counts toward the previous day.
		dateTo -= TimeUnit.HOURS.toMillis(2);

		calendar.setTimeInMillis(dateFrom);
		dateRangeData[0] = calendar.get(Calendar.YEAR);
		dateRangeData[1] = calendar.get(Calendar.DAY_OF_YEAR);

		calendar.setTimeInMillis(dateTo);
		dateRangeData[2] = calendar.get(Calendar.YEAR);
		dateRangeData[3] = calendar.get(Calendar.DAY_OF_YEAR);

		boolean changed = false;
		// Copies the new year/day pairs over the last shown ones and skips the text rebuild when
		// none changed; the first call always differs because the array starts at zero.
		for (int i = 0; i < 4; i++) {
			if (dateRangeData[i] != dateRangeData[i + 4]) {
				dateRangeData[i + 4] = dateRangeData[i];
				changed = true;
			}
		}
		if (!changed) {
			return;
		}
		// Days are compared by day-of-year, so a single date is shown only when both year and day
		// match.
		boolean sameYear = dateRangeData[0] == dateRangeData[2];
		boolean sameDay = dateRangeData[1] == dateRangeData[3];
		boolean sameDate = sameYear && sameDay;

		dateBuilder.setLength(0);
		dateFormat.formatSpecial(dateFrom, sameDate, true, dateBuilder);

		if (!sameDate) {
			dateBuilder.append(" - ");
			dateFormat.formatSpecial(dateTo, false, true, dateBuilder);
		}

		// Zoomed or pie views write to the second date child, overview to the first.
		boolean inZoomedRange = state.isZoomed() || state.showPieChart;
		((TextView) dateFlipper.getChildAt(inZoomedRange ? 1 : 0)).setText(dateBuilder.toString());
	}

	private void switchFlipper(ViewFlipper flipper, int position, boolean animate) {
		// The date flipper uses the right-anchored animation set.
		switchFlipper(flipper, position, animate, flipper == dateFlipper);
	}

	private void switchFlipper(ViewFlipper flipper, int position, boolean animate, boolean useRightGravity) {
		// Already showing that child: nothing is reset and no animation replays.
		if (flipper.getDisplayedChild() == position) {
			return;
		}

		Context context = getContext();
		// Clearing both animations makes the switch instant.
		if (!animate) {
			flipper.setOutAnimation(null);
			flipper.setInAnimation(null);

		} else if (position == 1) {
			if (useRightGravity) {
				flipper.setOutAnimation(context, R.anim.zoom_right_top_up_fade_out);
				flipper.setInAnimation(context, R.anim.zoom_right_bottom_up_fade_in);
			} else {
				flipper.setOutAnimation(context, R.anim.zoom_top_up_fade_out);
				flipper.setInAnimation(context, R.anim.zoom_bottom_up_fade_in);
			}
		} else {
			if (useRightGravity) {
				flipper.setOutAnimation(context, R.anim.zoom_right_bottom_down_fade_out);
				flipper.setInAnimation(context, R.anim.zoom_right_top_down_fade_in);
			} else {
				flipper.setOutAnimation(context, R.anim.zoom_bottom_down_fade_out);
				flipper.setInAnimation(context, R.anim.zoom_top_down_fade_in);
			}
		}
		flipper.setDisplayedChild(position);
	}
}
