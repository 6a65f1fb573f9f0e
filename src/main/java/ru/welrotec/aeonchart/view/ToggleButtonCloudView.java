/*
 * Lays out toggle buttons left to right, wrapping to a new row when the next button would pass the
 * right padding, and keeps one button per distinct column name among a ChartState's selectable
 * columns. updateView reuses or inflates buttons and hides the extras. Clicks and long clicks
 * change which buttons are activated and then notify the listener, which can read the result
 * through getSelectedColumnNames. onMeasure and onLayout apply the same wrapping test, so layout
 * places children in the rows that measuring counted.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.model.ChartState;
import ru.welrotec.aeonchart.model.Column;

public class ToggleButtonCloudView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

	interface Listener {
		void onSelectionChanged(ToggleButtonCloudView cloudView);
	}

	private Listener listener = null;

	public ToggleButtonCloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// prevents cutting of buttons by borders
		setClipToPadding(false);
	}

	public ToggleButtonCloudView(Context context) {
		this(context, null);
	}

	public ToggleButtonCloudView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int left = getPaddingLeft();
		int top = getPaddingTop();

		// Width is taken from the spec's size whatever its mode; height is computed as the sum of
		// row heights plus the top and bottom padding.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;

		int rowWidth = left;
		int rowHeight = 0;

		int borderRight = width - getPaddingRight();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();


			rowWidth += childWidth;
			// new row
			if (rowWidth > borderRight) {
				// For example, with no padding, a right border at 300 and widths 120, 120, 100:
				// the first two fit (240), the third gives 340 > 300, so a row starts at 100 and
				// top grows by the first row's tallest child.
				top += rowHeight;
				rowWidth = left + childWidth;
				rowHeight = childHeight;
			// same row
			} else {
				rowHeight = Math.max(rowHeight, childHeight);
			}
		}
		height = top + rowHeight;
		height += getPaddingBottom();

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();

		int width = this.getWidth();
		int rowWidth = left;
		int rowHeight = 0;

		int borderRight = width - getPaddingRight();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// new row
			if (rowWidth + childWidth > borderRight) {
				top += rowHeight;
				// Reset before placing the child, so a wrapped button starts at the left padding
				// rather than after the previous row.
				rowWidth = left;
				rowHeight = childHeight;
			} else {
				rowHeight = Math.max(rowHeight, childHeight);
			}

			int childLeft = rowWidth;
			rowWidth += childWidth;
			child.layout(childLeft, top, rowWidth, top + childHeight);

		}
	}

	/**
	 * Children are cast to ToggleButton, so every child must come from view_toggle_button. When
	 * names repeat, only the first column with that name gets a button.
	 */
	void updateView(final ChartState state) {
		final List<Column> selectable = state.getSelectableColumns();
		final List<Column> active = state.getActiveColumns();
		final HashSet<String> added = new HashSet<>();
		final ArrayList<Column> columns = new ArrayList<>();

		//just to eliminate columns with the same name
		for (Column column : selectable) {
			if (!added.contains(column.name)) {
				added.add(column.name);
				columns.add(column);
			}
		}

		int childCount = getChildCount();
		int columnCount = columns.size();

		// inflate items if needed
		if (childCount < columnCount) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			while (childCount < columnCount) {
				View item = inflater.inflate(R.layout.view_toggle_button, this, false);
				item.setOnClickListener(this);
				item.setOnLongClickListener(this);
				addView(item);
				childCount++;
			}
		}

		int i = 0;
		while (i < columnCount) {
			ToggleButton button = (ToggleButton) getChildAt(i);
			Column column = columns.get(i);
			// Animation is switched off while state is pushed in, then back on, so only later
			// changes such as clicks run with it enabled.
			button.setAnimateChanges(false);
			button.setVisibility(View.VISIBLE);
			button.updateView(column);
			// Activation follows whether this column is in the active list.
			button.setActivated(active.contains(column));
			button.setAnimateChanges(true);
			i++;
		}
		// Surplus buttons are set GONE, so measuring, layout, click counting and name collection
		// all skip them.
		while (i < childCount) {
			View button = getChildAt(i);
			// if is executing animation
			if (button.getAnimation() != null) {
				// clear it
				button.clearAnimation();
			}
			button.setVisibility(View.GONE);
			i++;
		}
	}

	@Override
	public void onClick(View clicked) {
		int childCount = getChildCount();
		// Only visible activated buttons are counted. If the clicked one is the sole active button
		// it shakes instead of turning off, which keeps at least one selected; with two active, a
		// click toggles it off.
		int selected = 0;
		for (int i = 0; i < childCount; i++) {
			View button = getChildAt(i);
			if (button.getVisibility() == VISIBLE && button.isActivated()) selected++;
		}
		// if clicked button is the only one selected:
		if (selected == 1 && clicked.isActivated()) {
			clicked.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
		} else {
			clicked.setActivated(!clicked.isActivated());
			if (listener != null)
				listener.onSelectionChanged(this);
		}
	}

	@Override
	public boolean onLongClick(View clicked) {
		// Activates only the pressed button among visible ones. Returning true consumes the long
		// press.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View button = getChildAt(i);
			if (button.getVisibility() == VISIBLE) button.setActivated(clicked == button);
		}
		if (listener != null)
			listener.onSelectionChanged(this);
		return true;
	}

	/**
	 * Each visible button appends its names into the shared list, in child order.
	 */
	public List<String> getSelectedColumnNames() {
		final ArrayList<String> result = new ArrayList<>();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ToggleButton button = (ToggleButton) getChildAt(i);
			if (button.getVisibility() == VISIBLE) {
				button.getSelectedColumnNames(result);
			}
		}
		return result;
	}

	public void animateButtons(int animationState) {
		// A state of 0 shrinks visible buttons from 1 to 0.8; any other value grows them back,
		// over 350 ms. Setting the start scale first makes each animation begin from a known size.
		float scaleFrom = animationState == 0 ? 1.f : 0.8f;
		float scaleTo = animationState == 0 ? 0.8f : 1.f;
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			ToggleButton button = (ToggleButton) getChildAt(i);
			if (button.getVisibility() == VISIBLE) {
				button.setScaleX(scaleFrom);
				button.setScaleY(scaleFrom);
				button.animate().scaleX(scaleTo).scaleY(scaleTo).setDuration(350).start();
			}
		}
	}
}
