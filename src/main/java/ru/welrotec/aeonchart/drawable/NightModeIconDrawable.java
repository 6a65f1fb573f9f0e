/*
 * Draws a white disc with a circular cutout that slides outward as transition goes from 0 to 1. It
 * also shrinks the disc to 70 % and fades in eight rays that rotate into place. Level 0 targets
 * transition 0 and any other level targets 1. The change animates only when animateLevels is set;
 * otherwise it jumps. While animationDirection is non-zero, draw advances transition by 3.5 per
 * second and invalidates itself for the next frame.
 */
package ru.welrotec.aeonchart.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class NightModeIconDrawable extends PaintDrawable {

	private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF tempRect = new RectF();

	private Path sunraysPath = new Path();
	private Paint sunraysPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mainOvalRadius;
	private float smallOvalRadius;

	/**
	 * Direction in radians from the disc centre to the cutout, passed to cos and sin below.
	 */
	private double cutoutAngle = -0.6911503837897545;
	private float transition = 0;
	private int animationDirection = 0;
	private long lastFrameTime = 0;
	/**
	 * Public switch read by onLevelChange to choose between animating and jumping.
	 */
	public boolean animateLevels = false;


	public NightModeIconDrawable(Context context) {
		super();

        paint.setColor(Color.WHITE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        float density = context.getResources().getDisplayMetrics().density;
      	mainOvalRadius = density * 8;
      	// The cutout circle is three quarters of the main disc's radius.
      	smallOvalRadius = mainOvalRadius * 0.75f;

      	float sunraysRadius1 = density * 9.5f;
      	float sunraysRadius2 = density * 12;
      	createSunrays(8, sunraysRadius1, sunraysRadius2, sunraysPath);

      	sunraysPaint.setStrokeWidth(density * 2);
      	sunraysPaint.setStyle(Paint.Style.STROKE);
      	sunraysPaint.setColor(Color.WHITE);
      	sunraysPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float cx = bounds.centerX();
		float cy = bounds.centerY();

		if (animationDirection != 0) {
			float time = 0;
			// A zero lastFrameTime gives the first frame no progress and only starts the clock.
			if (lastFrameTime == 0) {
				lastFrameTime = System.currentTimeMillis();
			} else {
				long newTime = System.currentTimeMillis();
				time = (float)(newTime - lastFrameTime) * 0.001f; // In seconds
				
				if (time > 1) { // Skip large time jumps
					time = 0;
				}
				
				lastFrameTime = newTime;
			}

			// Clamping ends the animation; at 3.5 per second a full change takes about 0.29 s.
			transition += 3.5f * animationDirection * time;
			if (transition > 1) {
				transition = 1;

				animationDirection = 0;
			} else if (transition < 0) {
				transition = 0;

				animationDirection = 0;
			}
		}

      	setCircleRect(mainOvalRadius, cx, cy, tempRect);

      	// The offscreen layer lets DST_OUT erase only the disc drawn inside it, not what lies
      	// underneath; its bounds are the unscaled disc, which the scale below (at most 1) never
      	// exceeds.
      	int saveCount = canvas.saveLayer(tempRect, null, Canvas.ALL_SAVE_FLAG);

		float scale = 1 - 0.3f * transition;
		canvas.scale(scale, scale, cx, cy);

		canvas.drawOval(tempRect, paint); // sun

		// Moving circle

		float cutoutRadius = mainOvalRadius * 0.6f * (1 - transition) + (mainOvalRadius + smallOvalRadius) * transition; 
      	float cutoutX = cx + (float)(cutoutRadius * Math.cos(cutoutAngle));
      	float cutoutY = cy + (float)(cutoutRadius * Math.sin(cutoutAngle));
      	setCircleRect(smallOvalRadius, cutoutX, cutoutY, tempRect);
		canvas.drawOval(tempRect, clearPaint);

		canvas.restoreToCount(saveCount);

		// Sunrays

		sunraysPaint.setAlpha((int)(255 * transition));
		// Rays are skipped at transition 0, where the alpha is 0.
		if (sunraysPaint.getAlpha() > 0) {
			saveCount = canvas.save();
			canvas.translate(cx, cy);
			// Rays turn from 30 degrees back to 0 as transition reaches 1 and, unlike the disc,
			// are never scaled.
			canvas.rotate(30 * (1 - transition));
			canvas.drawPath(sunraysPath, sunraysPaint);
			canvas.restoreToCount(saveCount);
		}

		if (animationDirection != 0) {
			invalidateSelf();
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		if (level == 0) {
        	if (animateLevels) {
        		startAnimation(-1);
        	} else {
        		stopAnimation();
        		transition = 0;
        	}
    	} else {
    		if (animateLevels) {
    			startAnimation(1);
        	} else {
        		stopAnimation();
        		transition = 1;
        	}
    	}

		return true;
	}

	private void stopAnimation() {
		animationDirection = 0;
	}

	private void startAnimation(int direction) {
		animationDirection = direction;
		lastFrameTime = System.currentTimeMillis();

		invalidateSelf();
	}

	private void setCircleRect(float r, float cx, float cy, RectF output) {
		output.set(cx - r, cy - r, cx + r, cy + r);
	}

	/**
	 * Builds count radial segments around the origin, evenly spaced from angle 0; draw translates
	 * them to the icon centre.
	 */
	private void createSunrays(int count, float startRadius, float endRadius, Path output) {
		output.rewind();

		double step = 2 * Math.PI / count;
		for (int i = 0; i < count; i++) {
			double a = i * step;
			double s = Math.sin(a), c = Math.cos(a);
			output.moveTo((float)(c * startRadius), (float)(s * startRadius));
			output.lineTo((float)(c * endRadius), (float)(s * endRadius));
		}
	}
}
