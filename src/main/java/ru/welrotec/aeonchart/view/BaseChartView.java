/*
 * A FrameLayout that draws one or more chart layers over a shared time axis, keeps the visible
 * window as fractions of that axis, and fits vertical bounds to the data inside the window.
 * setState rebuilds the layers, computes minTime and maxTime across them, and applies the stored
 * range. setRange moves the window either at once or through a ValueAnimator; both paths go
 * through setRangeImpl, which pushes the time window to every layer and, while auto-scaling is on,
 * calls updateScale. onDraw advances each layer's animation by the elapsed seconds, draws layers
 * and overlays, drops layers that have faded out, and keeps invalidating while anything still
 * animates. Subclasses hook in through onCreateLayerController, isNeedDrawLayers and
 * onDrawChartOverlay.
 */
package ru.welrotec.aeonchart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.welrotec.aeonchart.graphics.CanvasChartLayer;
import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.Column;

public class BaseChartView extends FrameLayout {
	/**
	 * Interface to listen for chart range changes.
	 */
	interface Listener {
		void onCurrentRangeChanged(BaseChartView caller, boolean animated);
	}

	/**
	 * Wraps one CanvasChartLayer with layout and overlay hooks; removeWhenFadedOut makes onDraw
	 * discard the controller once its layer is inactive and its activityTransition has reached 0.
	 */
	public static class BaseLayerController {
		public CanvasChartLayer layer;
		public boolean removeWhenFadedOut;

		BaseLayerController(Chart chartData, List<Column> activeColumns, float chartLineWidth, int sideSpace) {
			layer = new CanvasChartLayer(chartData, activeColumns, chartLineWidth, sideSpace);
		}

		public void layout(int width, int height, int sideSpace, int topSpace, int bottomSpace) {
			// Only the vertical spaces shrink the viewport, and negative results are clamped to 0.
			height = height - (topSpace + bottomSpace);
			if (width < 0) width = 0;
			if (height < 0) height = 0;
			layer.setViewportSize(width, height);
		}

		public boolean animate(float dt) {
			return layer.animate(dt);
		}

		public void onDrawOverlay(Canvas canvas) {
		}

		public void updateTheme(CustomTheme currentTheme) {
		}
	}

	private Listener listener = null;
	/**
	 * The current window as fractions of timeRange, where 0 is minTime and 1 is maxTime; the
	 * target fields hold where the latest setRange call is heading.
	 */
	public double startRange;
	public double endRange;
	public double targetStartRange;
	public double targetEndRange;
	public long minTime = 0;
	public long maxTime = 0;
	public long timeRange = 0;
	private ValueAnimator rangeAnimator;
	/**
	 * While true, every range change recomputes the vertical bounds.
	 */
	private boolean autoScaled = true;

	/*
	 * private data section
	 */
	private long lastFrameTime = 0;


	protected int topSpace = 0;
	protected int bottomSpace = 0;
	protected int sideSpace = 0;

	protected ChartState state;
	protected ArrayList<BaseLayerController> layers = new ArrayList<>();
	/**
	 * Reusable [min, max] scratch buffer filled by the layers in updateScale.
	 */
	protected long[] minMaxValues = new long[2];

	protected float density;
	protected float chartLineWidth;

	public BaseChartView(Context context) {
		this(context, null);
	}

	public BaseChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);

		density = getResources().getDisplayMetrics().density;
		chartLineWidth = 1 * density;

	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isAutoScaled() {
		return autoScaled;
	}

	public void setAutoScaled(boolean autoScaled) {
		this.autoScaled = autoScaled;
	}

	public void updateScale(boolean animated) {
		updateScale(startRange, endRange, animated);
	}

	public void updateScale(double startRange, double endRange, boolean animated) {
		int layerCount = layers.size();

		for (int i = 0; i < layerCount; i++) {
			// Just gather all minimum and maximum values between startRange and endRange
			minMaxValues[0] = Long.MAX_VALUE;
			minMaxValues[1] = 0;
			final ChartLayer layer = layers.get(i).layer;
			// Fractions become times; for example, minTime 1000, timeRange 500 and startRange 0.2
			// give 1100.
			layer.calcMinMaxValuesFromTime(timeRange * startRange + minTime,
					minTime + timeRange * endRange, minMaxValues);

			List<ChartLayer.Slice> slices = layers.get(i).layer.slices;
			int sliceCount = slices.size();
			for (int j = 0; j < sliceCount; j++) {
				ChartLayer.Slice s = slices.get(j);
				// If chart has individual y scaling - set the boundaries of current slice
				if (layer.chart.y_scaled) {
					s.setTargetVerticalPosition(s.minValue, s.maxValue, animated);
				}
				// Otherwise, use general values gathered above
				else {
					s.setTargetVerticalPosition(minMaxValues[0], minMaxValues[1], animated);
				}
			}
		}
		invalidate();
	}

	public void scrollToDateRange(long start, long end, boolean animated) {
		// Times become fractions of the axis; for example, minTime 1000, timeRange 500 and start
		// 1250 give 0.5.
		setRange((double) (start - minTime) / timeRange, (double) (end - minTime) / timeRange, animated);
	}

	public void setRange(double startRange, double endRange) {
		setRange(startRange, endRange, false);
	}

	public void setRange(double startRange, double endRange, boolean animated) {
		// Cancel current animator in all cases
		if (rangeAnimator != null) {
			rangeAnimator.cancel();
			rangeAnimator = null;
		}

		// Normal (not animated) scroll and scale
		targetStartRange = startRange;
		targetEndRange = endRange;
		if (!animated) {
			setRangeImpl(startRange, endRange);
			if (listener != null) {
				listener.onCurrentRangeChanged(this, false);
			}
		}
		// Animated scroll and scale
		else {

			// Vertical targets are computed once for the final window instead of on every frame,
			// and the listeners below switch auto-scaling back on when the animation ends or is
			// cancelled.
			setAutoScaled(false);
			updateScale(targetStartRange, targetEndRange, animated); // Update labels during scaling

			rangeAnimator = ValueAnimator.ofPropertyValuesHolder(
					PropertyValuesHolder.ofFloat("start", (float) this.startRange, (float) targetStartRange),
					PropertyValuesHolder.ofFloat("end", (float) this.endRange, (float) targetEndRange));
			// The range is animated in float precision over 700 ms, easing in and out.
			rangeAnimator.setDuration(700);
			rangeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			rangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float animStart = (float) animation.getAnimatedValue("start");
					float animEnd = (float) animation.getAnimatedValue("end");
					setRangeImpl(animStart, animEnd);

					if (listener != null) {
						listener.onCurrentRangeChanged(BaseChartView.this, true);
					}
				}
			});
			rangeAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					setAutoScaled(true);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					setAutoScaled(true);
				}
			});
			rangeAnimator.start();
		}
	}

	private void updateControllersState() {
		// Get minTime and maxTime for all current layers
		minTime = Long.MAX_VALUE;
		maxTime = 0;
		final int layerCount = layers.size();
		for (int i = 0; i < layerCount; i++) {
			final BaseLayerController controller = layers.get(i);
			long layerMinTime = controller.layer.minTime;
			long layerMaxTime = controller.layer.maxTime;

			if (minTime > layerMinTime) {
				minTime = layerMinTime;
			}
			if (maxTime < layerMaxTime) {
				maxTime = layerMaxTime;
			}

			// Only the last layer stays active, the others fade out
			controller.layer.active = i == layerCount - 1;
		}
		timeRange = maxTime - minTime;
	}

	private void setRangeImpl(double startRange, double endRange) {
		this.startRange = startRange;
		this.endRange = endRange;
		int layerCount = layers.size();
		for (int i = 0; i < layerCount; i++) {
			BaseLayerController controller = layers.get(i);
			controller.layer.setTimeRange(minTime + timeRange * startRange, minTime + timeRange * endRange);
		}
		invalidate();

		// Update Y-scale
		if (autoScaled) {
			updateScale(startRange, endRange, true);
		}
	}

	public void setState(final ChartState state) {
		// Set new state
		this.state = state;

		// Generate new layers

		layers.clear();
		// The base chart comes first and the optional zoomed chart second, both with the same
		// active columns, so the zoomed one ends up as the single active layer.
		List<Column> activeColumns = state.getActiveColumns();
		layers.add(onCreateLayerController(state.chart, activeColumns));
		if (state.zoomedChart != null) {
			layers.add(onCreateLayerController(state.zoomedChart, activeColumns));
		}

		// Update layer controllers

		updateControllersState();

		// Layers start fully visible, without a fade-in.
		for (BaseLayerController controller : layers) {
			controller.layer.activityTransition = 1;
		}

		// This must run after updateControllersState, because setRangeImpl converts fractions with
		// minTime and timeRange.
		setRange(state.chartRange.getStart(), state.chartRange.getEnd());
		updateScale(false);
		updateLayersViewport();
		invalidate();
	}

	public void addChartLayer(Chart chartData, List<Column> columns, boolean animated) {
		final BaseLayerController controller = onCreateLayerController(chartData, columns);

		// A layer added with animation starts at transition 0 so it fades in.
		if (animated) {
			controller.layer.activityTransition = 0;
		} else {
			controller.layer.activityTransition = 1;
		}

		layers.add(controller);

		// Update scale

		updateScale(false);
		// Makes the new last layer the only active one, so earlier layers fade out.
		updateControllersState();
		updateLayersViewport();

		invalidate();
	}

	public void removeChartLayer() {
		if (layers.isEmpty()) { // Useless operation on empty layers
			return;
		}

		int layerCount = layers.size();
		// The first layer is reactivated and every later layer is marked for removal; onDraw drops
		// each one once it has faded out.
		for (int i = 0; i < layerCount; i++) {
			BaseLayerController controller = layers.get(i);
			controller.layer.active = i == 0;
			controller.removeWhenFadedOut = i > 0;
		}

		invalidate();
	}

	protected BaseLayerController onCreateLayerController(Chart chartData, List<Column> activeColumns) {
		return new BaseLayerController(chartData, activeColumns, chartLineWidth, sideSpace);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updateLayersViewport();
		}
	}

	private void updateLayersViewport() {
		int width = getWidth();
		int height = getHeight();
		int layerCount = layers.size();
		for (int i = 0; i < layerCount; i++) {
			layers.get(i).layout(width, height, sideSpace, topSpace, bottomSpace);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final long currentFrameTime = System.currentTimeMillis();
		// Elapsed time in seconds; a 16 ms frame gives 0.016.
		final float dt = lastFrameTime == 0 ? 0 : (currentFrameTime - lastFrameTime) * 0.001f;
		boolean shouldInvalidate = false;

		if (isNeedDrawLayers()) {
			// Layers are drawn shifted down by topSpace, while the overlays below draw in view
			// coordinates.
			canvas.translate(0, topSpace);
			final int layerCount = layers.size();
			for (int i = 0; i < layerCount; i++) {
				final BaseLayerController layerController = layers.get(i);
				boolean animating = layerController.animate(dt);
				shouldInvalidate |= animating;
				layerController.layer.draw(canvas);
			}
			canvas.translate(0, -topSpace);

			for (int i = 0, cnt = layers.size(); i < cnt; i++) {
				layers.get(i).onDrawOverlay(canvas);
			}
		}

		shouldInvalidate |= onDrawChartOverlay(canvas, dt);

		// Unload faded out/removed layers
		for (int i = layers.size() - 1; i >= 0; i--) {
			final BaseLayerController layerController = layers.get(i);
			if (layerController.removeWhenFadedOut) {
				if (!layerController.layer.active
						&& layerController.layer.activityTransition == 0) {
					layers.remove(i);
				}
			}
		}

		// The view keeps redrawing while anything animates; otherwise lastFrameTime is reset so
		// the next animation does not start with a large dt.
		if (shouldInvalidate) {
			lastFrameTime = currentFrameTime;
			invalidate();
		} else {
			lastFrameTime = 0;
		}
	}

	protected boolean isNeedDrawLayers() {
		return true;
	}

	protected boolean onDrawChartOverlay(Canvas canvas, float dt) {
		return false;
	}

	/**
	 * Returns true if any layer reported a change, and redraws only in that case.
	 */
	public boolean setActiveColumns(List<Column> columns) {
		boolean updated = false;
		for (int i = 0, cnt = layers.size(); i < cnt; i++) {
			updated |= layers.get(i).layer.setActiveColumns(columns);
		}

		if (updated) {
			invalidate();
		}

		return updated;
	}

	/**
	 * Scrolls so the window covers the full time span of the layer at this index.
	 */
	public void fitLayer(int index, boolean animated) {
		BaseLayerController controller = layers.get(index);
		scrollToDateRange(controller.layer.minTime, controller.layer.maxTime, animated);
	}
}
