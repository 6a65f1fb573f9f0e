/*
 * Draws a padded, rounded pill that is either filled with a check mark stroked on top or hollowed
 * to an outline with no mark. The activated state sets level 0 and any other state sets level 1.
 * onLevelChange points transition toward 0 or 1, and draw advances it and re-invalidates until it
 * arrives. onBoundsChange must run before drawing because it builds the check path, its dash
 * length, the corner radius and the check stroke width from the padded bounds.
 */
package ru.welrotec.aeonchart.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CheckPillDrawable extends PaintDrawable {

	private Rect padding = new Rect();

	private RectF rectBounds = new RectF();
	private RectF tempRect = new RectF();

	private Path checkPath = new Path();

	private Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float cornerRadius;
	private float strokeWidth;

	/**
	 * 0 means a filled pill with the full check mark, 1 means an outlined pill with no check;
	 * direction is +1, -1 or 0 when idle.
	 */
	private float transition = 0;
	private int transitionDirection = 0;
	private long lastFrameTime = 0;

	/**
	 * Dash and gap lengths, both set to the check path length once bounds are known, so the dash
	 * phase can hide the mark progressively.
	 */
	private float[] checkPathDashIntervals = new float[2];

	/**
	 * When true, the check fades by alpha instead of being trimmed with a dash effect.
	 */
	private boolean compatPathMode = false;
	
	private boolean animateChanges = false; 
	
	public CheckPillDrawable(Context context, int backgroundColor, Rect paddings) {
		super();

		paint.setColor(backgroundColor);
		padding.set(paddings);

		float density = context.getResources().getDisplayMetrics().density;

		cornerRadius = density * 2;
		strokeWidth =  density * 1.6f;

		checkPaint.setStrokeJoin(Paint.Join.ROUND);
		checkPaint.setStrokeCap(Paint.Cap.ROUND);

		checkPaint.setStyle(Paint.Style.STROKE);
		checkPaint.setColor(Color.WHITE);

		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		checkPathDashIntervals[0] = 1;
		checkPathDashIntervals[1] = 1;
	}

	public int getColor() {
		return paint.getColor();
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		boolean transitioning = false;
		if (transitionDirection != 0) {
			transitioning = true;

			// Seconds measured from lastFrameTime, which only onLevelChange sets; at 0.35 per
			// second a direction covers the whole range in about 2.9 s.
			float timeDelta = (float)(System.currentTimeMillis() - lastFrameTime) * 0.001f;
			transition += 0.35 * transitionDirection * timeDelta;
			
			if (transitionDirection == 1 && transition >= 1) {
				transitioning = false;
				transition = 1;
				transitionDirection = 0;
			} else if (transitionDirection == -1 && transition <= 0) {
				transitioning = false;
				transition = 0;
				transitionDirection = 0;
			}
		}

		// The first half of the range erases the check and the second half hollows the pill; at
		// transition 0.5 the pill is still filled and the check is already gone.
		float pillTransition = Math.max(0, transition * 2 - 1);
		float checkTransition = Math.min(1, transition * 2);

		tempRect.set(rectBounds);

		if (pillTransition == 0) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			// Blends the stroke from half the rect height, which with the inset below reaches the
			// centre and looks filled, down to the thin outline; e.g. height 40, strokeWidth 3.2,
			// pillTransition 0.5 gives 1.6 + 10 = 11.6 and an inset of 5.8.
			float strokeWidthCurrent = strokeWidth * pillTransition + rectBounds.height() / 2 * (1 - pillTransition);
			float inset = strokeWidthCurrent / 2;

			tempRect.inset(inset, inset);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidthCurrent);
		}

		canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint);

		if (checkTransition < 1) {
			if (compatPathMode) {
				int checkAlpha = Math.min(255, Math.max(0, (int)(255 * (1 - checkTransition))));
				checkPaint.setAlpha(checkAlpha);
			} else {
				// Dash and gap both equal the path length, so phase p leaves only the first length
				// − p of the path drawn; the mark retracts toward its start as checkTransition
				// rises.
				checkPaint.setPathEffect(new DashPathEffect(checkPathDashIntervals, checkTransition * checkPathDashIntervals[0]));
			}
			
			canvas.drawPath(checkPath, checkPaint);
		}

		if (transitioning) {
			invalidateSelf();
		}
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean changed = super.onStateChange(state);
		boolean activated = false;
		for (int s : state) {
			if (s == android.R.attr.state_activated) {
				activated = true;
				break;
			}
		}
		// Activated state maps to level 0, otherwise level 1
		return changed || setLevel(activated ? 0 : 1);
	}

	@Override
	protected boolean onLevelChange(int level) {
		if (level == 0) {
			transitionDirection = -1;
			// Without animation the value jumps to the end, and the still-set direction is cleared
			// by the clamp on the next draw.
			if (!animateChanges) {
				transition = 0;
			}
		} else {
			transitionDirection = 1;
			if (!animateChanges) {
				transition = 1;
			}
		}

		lastFrameTime = System.currentTimeMillis();

		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		updateRectBounds();

		// Half the height makes both short ends fully round, replacing the constructor's
		// density-based radius.
		cornerRadius = rectBounds.height() / 2;

		buildCheckMarkPath(rectBounds, checkPath);

		PathMeasure measure = new PathMeasure(checkPath, false);
		float length = measure.getLength();
		checkPathDashIntervals[0] = length;
		checkPathDashIntervals[1] = length;

		// Uses the unpadded bounds height, so padding does not thin the check stroke.
		checkPaint.setStrokeWidth(bounds.height() * 0.05f);
	}

	private void updateRectBounds() {
		Rect r = getBounds();
		rectBounds.set(r.left + padding.left, r.top + padding.top, r.right - padding.right, r.bottom - padding.bottom);
	}

	private void buildCheckMarkPath(RectF bounds, Path path) {
		path.rewind();

		// Coordinates scale with half the padded height and start at the left edge; e.g. height 40
		// gives w = 20, cx = left + 10, and a first point at (left + 14.4, top + 21.6).
		float w = bounds.height() * 0.5f;
		float cx = bounds.left + 0.5f * w;
		float cy = bounds.top + 0.5f * w;

		path.moveTo(cx + 0.22f * w, cy + 0.58f * w);
		path.lineTo(cx + 0.39f * w, cy + 0.74f * w);
		path.lineTo(cx + 0.79f * w, cy + 0.32f * w);
	}

	public void setAnimateChanges(boolean animateChanges) {
		this.animateChanges = animateChanges;
	}
}
