/*
 * Draws an animated check box: a rounded square in the given color with a white check mark on top.
 * The view's activated state reaches onStateChange, which maps it to level 0 or 1. onLevelChange
 * then sets the direction and start time. draw moves one transition value toward 0 or 1 and keeps
 * invalidating until it gets there. At 0 the box is filled and the mark visible; at 1 the mark is
 * gone and the box hollowed to an outline.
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
import android.util.Log;

public class CheckBoxDrawable extends PaintDrawable {
    private RectF rectBounds;
    private Path checkPath;
    private Paint checkPaint;
    private Paint clearPaint;

    private float strokeWidth;

    /**
     * Runs from 0 (filled box with mark) to 1 (outline, no mark); direction is -1, 0 or +1.
     */
    private float transition;
    private int transitionDirection;
    private long lastFrameTime;
    private float[] checkPathDashIntervals;
    private boolean compatPathMode;
    private float cornerRadius;

    public CheckBoxDrawable(Context context, int color) {
        rectBounds = new RectF();
        checkPath = new Path();
        checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transition = 0.0f;
        transitionDirection = 0;
        lastFrameTime = 0;
        checkPathDashIntervals = new float[2];
        compatPathMode = false;

        paint.setColor(color);

        // 2dp in pixels, also used as the outline thickness left when the box is hollowed.
        cornerRadius = 2 * context.getResources().getDisplayMetrics().density;
        strokeWidth = cornerRadius;

        checkPaint.setStrokeJoin(Paint.Join.ROUND);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setColor(Color.WHITE);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Valid two-entry intervals until onBoundsChange replaces both with the measured path
        // length.
        checkPathDashIntervals[0] = 1.0f;
        checkPathDashIntervals[1] = 1.0f;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean isAnimating = false;

        if (transitionDirection != 0) {
            float frameDifference = System.currentTimeMillis() - lastFrameTime;
            frameDifference *= 0.001f;

            // The step is 0.35 times the seconds since lastFrameTime; for example, 100 ms adds or
            // removes 0.035.
            transition += transitionDirection * 0.35 * frameDifference;

            isAnimating = true;

            if (transitionDirection == 1 && transition >= 1.0f) {
                transition = 1.0f;
                transitionDirection = 0;
                isAnimating = false;
            } else if (transitionDirection == -1 && transition <= 0.0f) {
                transition = 0.0f;
                transitionDirection = 0;
                isAnimating = false;
            }
        }

        // Splits the range: t from 0 to 0.5 drives the mark, t from 0.5 to 1 the hollowing. For t
        // = 0.75 that gives box 0.5 and mark 1.
        float boxTransition = Math.max(0.0f, transition * 2.0f - 1.0f);
        float checkTransition = Math.min(1.0f, transition * 2.0f);

        // An offscreen layer confines the DST_OUT clear to the box, so the hole does not erase
        // what lies under the drawable.
        int saveCount = canvas.saveLayer(rectBounds, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(rectBounds, cornerRadius, cornerRadius, paint);

        // At full box transition, a 48 px side with 6 px stroke gives scale (48-12)/48 = 0.75: a
        // 36 px hole leaving a 6 px rim.
        float scale = boxTransition * (rectBounds.width() - strokeWidth * 2.0f) / rectBounds.width();
        canvas.scale(scale, scale, rectBounds.centerX(), rectBounds.centerY());

        canvas.drawRoundRect(rectBounds, cornerRadius, cornerRadius, clearPaint);
        canvas.restoreToCount(saveCount);

        if (compatPathMode) {
            int newAlpha = Math.min(0xff, Math.max(0, (int)((1-checkTransition) * 0xff)));
            checkPaint.setAlpha(newAlpha);
        } else {
            Log.d(getClass().getSimpleName(), "Ct = " + checkTransition);
            // Both the dash and the gap equal the path length, so phase 0 shows the whole mark and
            // phase equal to the length shifts it fully into the gap.
            checkPaint.setPathEffect(new DashPathEffect(checkPathDashIntervals, checkPathDashIntervals[0] * checkTransition));
        }

        canvas.drawPath(checkPath, checkPaint);

        if (isAnimating) {
            invalidateSelf();
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean superReturn = super.onStateChange(state);

        boolean isActivated = false;
        for (int s : state) {
            if (s == android.R.attr.state_activated) {
                isActivated = true;
                break;
            }
        }

        // setLevel returns true only when the level changes, so a repeated state does not restart
        // the animation; activated maps to 0, anything else to 1.
        return superReturn || setLevel(isActivated ? 0:1);
    }

    @Override
    protected boolean onLevelChange(int level) {
        if (level == 0) {
            transitionDirection = -1;
        } else {
            transitionDirection = 1;
        }
        // Reference time for the elapsed-time step in draw.
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean isStateful() {
        // Required so the hosting view passes state changes to onStateChange.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        updateRectBounds();

        float w = bounds.width();

        buildCheckMarkPath(bounds, checkPath);
        // The mark's length becomes the dash length for the reveal in draw.
        float length = new PathMeasure(checkPath, false).getLength();
        checkPathDashIntervals[0] = length;
        checkPathDashIntervals[1] = length;

        // The mark's stroke is 11% of the bounds width, for example 5.28 px at 48 px.
        checkPaint.setStrokeWidth(w * 0.11f);
    }

    private void updateRectBounds() {
        final Rect bounds = getBounds();

        // Centers the largest square in the bounds; 60x40 gives side 40 shifted 10 px right.
        float side = Math.min(bounds.width(), bounds.height());
        rectBounds.left = bounds.left + (bounds.width() - side) / 2.0f;
        rectBounds.top = bounds.top + (bounds.height() - side) / 2.0f;
        rectBounds.right = rectBounds.left + side;
        rectBounds.bottom = rectBounds.top + side;
    }

    private void buildCheckMarkPath(Rect bounds, Path path) {
        path.rewind();

        float left = bounds.left;
        float top = bounds.top;
        float width = bounds.width();
        float height = bounds.height();

        // Points are fractions of the full bounds rather than the centered square, so non-square
        // bounds stretch the mark.
        path.moveTo(left + 0.22f * width, top + 0.58f * height);
        path.lineTo(left + 0.39f * width, top + 0.74f * height);
        path.lineTo(left + 0.79f * width, top + 0.32f * height);
    }
}
