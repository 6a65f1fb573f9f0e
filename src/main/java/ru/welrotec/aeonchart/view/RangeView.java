/*
 * A horizontal range selector: a window between two fractions, 0 to 1, of the padded width, with a
 * scrim outside it, rounded handles at both ends and thin frame bars along the top and bottom.
 * Touches pass through a GestureDetector: dragging the start handle, the end handle or the body
 * moves that part, and a tap moves the window's center to the tap point. Every move goes through
 * setRange(start, end, animated), which snaps to sections if set and can animate. Each path ends
 * in setRange(start, end), which stores the values, invalidates and notifies the Listener.
 * availableWidth and minimalSpread are only set in onLayout, and corner covers are only built once
 * updateTheme has supplied a theme.
 */
package ru.welrotec.aeonchart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ru.welrotec.aeonchart.model.ChartRange;

@SuppressWarnings("FieldCanBeLocal")
public class RangeView extends View implements ThemableView {
    /**
     * Callbacks for range changes. onPositionChange fires on every stored change, including each
     * animation frame, and gets the previous positions. The transition callbacks bracket animated
     * moves.
     */
    public interface Listener {
        void onAnimatedTransitionStarted(RangeView rangeView, float startPosition, float endPosition);
        void onAnimatedTransitionFinished(RangeView rangeView, boolean interrupted);
        void onPositionChange(RangeView rangeView, float oldStartPosition, float oldEndPosition);
    }

    private Listener listener;
    private CustomTheme customTheme;

    private Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint auxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fractions of the padded width, where 0 is the left padding edge and 1 the right. Before any
     * setter runs they show the 0.4 to 0.6 window.
     */
    private float startPosition = 0.4f;
    private float endPosition = 0.6f;

    /**
     * Given in dp here and turned into pixels by the constructor. frameTouchArea is the width of a
     * handle's touch zone and also sets the smallest range size.
     */
    private int frameHorizontalWidth = 1;
    private int frameVerticalWidth = 10;
    private int frameTouchArea = 48;

    private Rect tempRect = new Rect();
    private RectF tempFRect = new RectF();
    private Path handlePath = new Path();

    private ValueAnimator rangeAnimator;
    /**
     * Both refer to the same running animator. rangeAnimator is cancelled at the start of every
     * setRange call, while currentAnimator is also cancelled by touch-down and detach.
     */
    private ValueAnimator currentAnimator;

    private int availableWidth = 0;
    /**
     * The smallest range size as a fraction, equal to frameTouchArea divided by availableWidth.
     * With 96 px of touch area and 960 px of width it is 0.1. It stays 0 until the first layout.
     */
    private float minimalSpread = 0;
    /**
     * The part of a drag in section mode that has not yet added up to a whole step. It is reset on
     * each touch-down.
     */
    private float accumulatedDistance;

    private boolean cornerBitmapDirty = true;
    private Bitmap cornerCoverBitmap;
    private GestureDetector detector;
    /**
     * When true, setRange(start, end) skips onPositionChange. updateScale uses it.
     */
    private boolean muteListener = false;
    /**
     * 0 means positions are continuous. A value n above 0 snaps both ends to multiples of 1/n.
     */
    private int sections = 0;

    public RangeView(Context context) {
        this(context, null);
    }

    public RangeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;

        frameHorizontalWidth = Math.round(frameHorizontalWidth * density);
        frameVerticalWidth = Math.round(frameVerticalWidth  * density);
        frameTouchArea = Math.round(frameTouchArea * density);

        scrimPaint.setColor(Color.argb(204, 244, 246, 249)); //204 = 255 * .8f
        framePaint.setColor(Color.argb(51, 81, 125, 162)); //51  = 255 * .2f
        auxPaint.setColor(Color.WHITE);
        auxPaint.setStrokeWidth(density * 2);
        auxPaint.setStrokeCap(Paint.Cap.ROUND);

        detector = new GestureDetector(context, gestureListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running range animation so it no longer updates the view after detach.
        cancelCurrentAnimation();
    }

    public int getScrimColor() {
        return scrimPaint.getColor();
    }

    public void setScrimColor(int color) {
        scrimPaint.setColor(color);
        invalidate();
    }

    public int getFrameColor() {
        return framePaint.getColor();
    }

    public void setFrameColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    public float getStartPosition() {
        return startPosition;
    }

    /**
     * Moves the start, pushing the end right when the gap would fall below minimalSpread, and
     * shifting both back if the end would pass 1. With end 0.6 and spread 0.1, a value of 0.55
     * gives 0.55 to 0.65, and a value of 0.95 gives 1.05 for the end, so both shift back by 0.05
     * to 0.9 to 1.0.
     */
    public void setStartPosition(float value, boolean animated) {
        if(value < 0) {
            value = 0;
        }

        float deltaSize = value + minimalSpread - endPosition;

        if(deltaSize > 0) {
            float newEnd = endPosition + deltaSize;
            deltaSize = newEnd - 1.0f;

            if(deltaSize > 0) {
                value -= deltaSize;
                newEnd -= deltaSize;
            }

            setRange(value, newEnd, animated);
        } else {
            setRange(value, endPosition, animated);
        }
    }

    public float getEndPosition() {
        return endPosition;
    }

    /**
     * Mirror of setStartPosition: pulls the start left to keep minimalSpread, and shifts both
     * right if the start would drop below 0. With start 0.4 and spread 0.1, a value of 0.45 gives
     * 0.35 to 0.45, and a value of 0.05 gives -0.05 for the start, so both shift to 0 to 0.1.
     */
    public void setEndPosition(float value, boolean animated) {
        if(value > 1.0f) {
            value = 1.0f;
        }

        float deltaSize = startPosition - (value - minimalSpread);

        if(deltaSize > 0) {
            float newStart = startPosition - deltaSize;

            if(newStart < 0) {
                value -= newStart;
                newStart = 0;
            }

            setRange(newStart, value, animated);
        } else {
            setRange(startPosition, value, animated);
        }
    }

    public float getRangeSize() {
        return endPosition - startPosition;
    }

    /**
     * Keeps the current center. With center 0.5, a size of 0.4 gives 0.3 to 0.7.
     */
    public void setRangeSize(float dimension, boolean animated) {
        float halfDimension = dimension / 2;
        float center = (startPosition + endPosition) / 2f;

        setRange(center - halfDimension, center + halfDimension, animated);
    }

    /**
     * Copies the range without invalidating, notifying the listener or snapping to sections.
     */
    public void setRange(ChartRange range) {
        startPosition = (float) range.getStart();
        endPosition = (float) range.getEnd();
    }

    /**
     * Cancelling the old animator here fires its onAnimatedTransitionFinished(true) before the new
     * move begins.
     */
    public void setRange(float startPosition, float endPosition, boolean animated) {
        if(rangeAnimator != null) {
            rangeAnimator.cancel();
            rangeAnimator = null;
        }

        // Snaps to whole steps of 1/sections and keeps at least one step and at most all of them.
        // With 4 sections and 0.3 to 0.8, the size rounds to 2 steps and the start to step 1,
        // giving 0.25 to 0.75.
        if(sections > 0) {
            float step = 1F/sections;

            int realSize = Math.round((endPosition - startPosition)/step);
            if(realSize < 1) {
                realSize = 1;
            } else if (realSize > sections) {
                realSize = sections;
            }

            int realStart = Math.round(startPosition/step);
            if(realStart < 0) {
                realStart = 0;
            } else if(realStart > sections - realSize) {
                realStart = sections - realSize;
            }

            startPosition = realStart * step;
            endPosition = startPosition + (step * realSize);
        }

        // Animates both ends together from the stored values over 250 ms. Each frame goes through
        // setRange(start, end), so onPositionChange fires on every frame.
        if(animated) {
            cancelCurrentAnimation();
            rangeAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("start", this.startPosition, startPosition),
                    PropertyValuesHolder.ofFloat("end", this.endPosition, endPosition));

            rangeAnimator.setDuration(250);
            rangeAnimator.setInterpolator(new DecelerateInterpolator());
            rangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float start = (float) animation.getAnimatedValue("start");
                    float end = (float) animation.getAnimatedValue("end");

                    RangeView.this.setRange(start, end);
                }
            });
            rangeAnimator.addListener(new AnimatorListenerAdapter() {
                // Set on cancel so that onAnimationEnd, which follows a cancel, does not also
                // report an uninterrupted finish.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    if(listener != null) {
                        listener.onAnimatedTransitionFinished(RangeView.this, true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(listener != null && !cancelled) {
                        listener.onAnimatedTransitionFinished(RangeView.this, false);
                    }
                }
            });
            rangeAnimator.start();
            currentAnimator = rangeAnimator;

            // Reports the snapped target positions, not the ones passed in.
            if(listener != null) {
                listener.onAnimatedTransitionStarted(this, startPosition, endPosition);
            }
        } else {
            setRange(startPosition, endPosition);
        }
    }

    private void cancelCurrentAnimation() {
        if(currentAnimator != null) {
            if (currentAnimator.isRunning()) {
                currentAnimator.cancel();
            }
            currentAnimator = null;
        }
    }

    /**
     * The one place where positions are stored. It neither clamps nor snaps, so callers must pass
     * values already kept within 0 to 1.
     */
    public void setRange(float startPosition, float endPosition) {
        float oldStartPosition = this.startPosition;
        float oldEndPosition = this.endPosition;

        this.startPosition = startPosition;
        this.endPosition = endPosition;

        invalidate();

        if(listener != null && !muteListener) {
            listener.onPositionChange(this, oldStartPosition, oldEndPosition);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int h = getHeight() - (getPaddingTop() + getPaddingBottom());

        buildHandlePath(h);

        availableWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        // The 0 guard avoids dividing by zero before the view has any width.
        minimalSpread = (availableWidth > 0)?(float) frameTouchArea / (float) availableWidth:0;
    }

    /**
     * Builds the handle outline in local coordinates: a bar frameVerticalWidth wide and h tall
     * whose right side has rounded top and bottom corners. Each arc sits in a square of side
     * handleCornerRadius, so the corner radius is half that. drawHandle mirrors it for the start
     * handle.
     */
    private void buildHandlePath(int h) {
        int handleCornerRadius = (int) (getResources().getDisplayMetrics().density * 2 * 6);

        handlePath.rewind();
        handlePath.moveTo(0, 0);
        tempFRect.set(frameVerticalWidth - handleCornerRadius, 0, frameVerticalWidth, handleCornerRadius);
        handlePath.arcTo(tempFRect, -90, 90, false);
        tempFRect.bottom = h;
        tempFRect.top = (h - handleCornerRadius);
        handlePath.arcTo(tempFRect, 0, 90, false);
        handlePath.lineTo(0, h);
        handlePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pLeft = getPaddingLeft();
        int pTop = getPaddingTop();
        int pRight = getPaddingRight();
        int pBottom = getPaddingBottom();

        int width = getWidth() - (pLeft + pRight);
        int height = getHeight() - (pTop + pBottom);

        // Positions are truncated to whole pixels before drawing, so the scrim, handles and frame
        // line up on the same columns.
        float rangeStartF = startPosition * width;
        float rangeEndF = endPosition * width;

        int rangeStart = (int) rangeStartF + pLeft;
        int rangeEnd = (int) rangeEndF + pLeft;

        //Draw scrim
        tempRect.top = pTop + frameHorizontalWidth;
        tempRect.bottom = pTop + height - frameHorizontalWidth;
        tempRect.left = pLeft;
        // The scrim runs under the handle's width so that the handle's rounded corners show scrim,
        // not the chart, behind them.
        tempRect.right = rangeStart + frameVerticalWidth;
        canvas.drawRect(tempRect, scrimPaint);

        tempRect.left = rangeEnd - frameVerticalWidth;
        tempRect.right = pLeft + width;

        if(endPosition < 1f) { //Draw right scrim only if range doesn't end at view end
            canvas.drawRect(tempRect, scrimPaint);
        }

        //Draw corners
        drawCorners(canvas);

        //Draw handles
        tempRect.top = pTop;
        tempRect.bottom = pTop + height;
        tempRect.left = rangeStart;
        tempRect.right = tempRect.left + frameVerticalWidth;

        // The start handle is anchored at its right edge and mirrored, so it fills rangeStart to
        // rangeStart + frameVerticalWidth with its round side facing left.
        drawHandle(canvas, tempRect.right, tempRect.top, tempRect.height(), -1);

        tempRect.right = rangeEnd;
        tempRect.left = tempRect.right - frameVerticalWidth;

        // The end handle is anchored at its left edge and drawn unmirrored, so it ends at rangeEnd
        // with its round side facing right.
        drawHandle(canvas, tempRect.left, tempRect.top, tempRect.height(), 1);

        //Draw range frame
        tempRect.left = rangeStart + frameVerticalWidth;
        tempRect.right = rangeEnd - frameVerticalWidth;

        tempRect.top = pTop;
        tempRect.bottom = pTop + frameHorizontalWidth;
        canvas.drawRect(tempRect, framePaint);

        tempRect.bottom = pTop + height;
        tempRect.top = tempRect.bottom - frameHorizontalWidth;
        canvas.drawRect(tempRect, framePaint);
    }

    /**
     * Covers the four inner corners of the scrim area with the corner bitmap so they look rounded.
     * Each corner rotates the canvas by 90 degrees. After the first rotation x points down, so
     * translating by height reaches the bottom right. After the second, x points left, so
     * translating by width reaches the bottom left.
     */
    private void drawCorners(Canvas canvas) {
        if(cornerCoverBitmap == null || cornerBitmapDirty) {
            updateCornerCover();
        }

        int pLeft = getPaddingLeft();
        int pTop = getPaddingTop();
        int pRight = getPaddingRight();
        int pBottom = getPaddingBottom();

        int width = getWidth() - (pLeft + pRight);
        // Height between the top and bottom frame bars, since the corners sit inside those bars.
        int height = getHeight() - (pTop + pBottom + frameHorizontalWidth * 2);

        int count = canvas.save();

        //Top left corner
        canvas.drawBitmap(cornerCoverBitmap, pLeft, pTop + frameHorizontalWidth, null);

        canvas.translate(pLeft + width, pTop + frameHorizontalWidth);
        canvas.rotate(90);

        //Top right corner
        canvas.drawBitmap(cornerCoverBitmap, 0, 0, null);

        canvas.translate(height, 0);
        canvas.rotate(90);

        //Bottom right corner
        canvas.drawBitmap(cornerCoverBitmap, 0, 0, null);

        canvas.translate(width, 0);
        canvas.rotate(90);

        //Bottom left corner
        canvas.drawBitmap(cornerCoverBitmap, 0, 0, null);
        canvas.restoreToCount(count);
    }

    private void drawHandle(Canvas canvas, float x, float y, float height, int hDirection) {
        int lineOffset = frameVerticalWidth / 2;
        // With the default 2 dp stroke this leaves 17 dp between each end of the grip line and the
        // handle's top or bottom.
        int linePadding = (int) (auxPaint.getStrokeWidth() * 8.5f);
        int count = canvas.save();

        canvas.translate(x, y);
        if(hDirection < 0) {
            canvas.scale(-1, 1);
        }

        canvas.drawPath(handlePath, framePaint);
        // Grip line down the middle of the handle. Under the mirror it lands in the same place on
        // both handles.
        canvas.drawLine(lineOffset, linePadding, lineOffset, height - linePadding, auxPaint);

        canvas.restoreToCount(count);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        private int targetZone = -1;

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running animation, and the zone chosen here stays in use for
            // the whole gesture.
            cancelCurrentAnimation();

            targetZone = hitTestZone(e.getX(), e.getY());

            accumulatedDistance = 0;
            // Returning true is what makes the detector deliver the later scroll and tap events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Keeps the parent from taking over the gesture once the range is being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            float portion = 0;

            if(availableWidth > 0) {
                // GestureDetector gives distanceX as the previous x minus the current x, so it is
                // negated to make a rightward drag positive, then turned into a fraction of the
                // width.
                portion = -(distanceX / availableWidth);
            }

            boolean animate = false;

            if(sections > 0) {
                accumulatedDistance += portion;

                float chunk = 1F/sections;

                // In section mode a drag moves exactly one step, with animation, once it passes
                // three quarters of a step. With 4 sections the threshold is 0.1875, so an
                // accumulated 0.2 moves 0.25 and leaves -0.05 for next time.
                if(Math.abs(accumulatedDistance) > (chunk * 0.75F)) {
                    portion = chunk * Math.signum(accumulatedDistance);
                    accumulatedDistance -= portion;

                    animate = true;
                } else {
                    return true; //Just eat the event for now
                }
            }

            switch (targetZone) {
                // Zone 0 shifts the whole window, zone 1 the start and zone 2 the end. For any
                // other zone the scroll is not consumed.
                case 0 : moveRange(portion, animate); return true;
                case 1 : setStartPosition(startPosition + portion, animate); return true;
                case 2 : setEndPosition(endPosition + portion, animate); return true;
                default: return false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(availableWidth > 0) {
                float centerPosition = (startPosition + endPosition) / 2f;
                // Moves the window's center to the tapped fraction, clamped by moveRange, with
                // animation.
                float tapPosition = (e.getX() - getPaddingLeft()) / (float) availableWidth;

                float portion = tapPosition - centerPosition;

                moveRange(portion, true);
                return true;
            }

            return false;
        }
    };

    /**
     * Returns 1 for start handle, 2 for end handle, 0 for body, -1 otherwise. Each handle zone
     * reaches half of frameTouchArea into the range. The start check runs first, so it wins where
     * the two zones overlap on a narrow range.
     */
    private int hitTestZone(float x, float y) {
        int pLeft = getPaddingLeft();

        int width = availableWidth;

        int frameTouchAreaHalf = frameTouchArea / 2;
        int rangeStart = pLeft + ((int) (width * startPosition));
        int rangeEnd = pLeft + ((int) (width * endPosition));

        if(x < rangeStart + frameTouchAreaHalf) {
            return 1; //Handle start
        } else if(x >= rangeEnd - frameTouchAreaHalf) {
            return 2; //Handle end
        } else if(x >= rangeStart && x < rangeEnd) {
            return 0; //Range
        }

        return -1; //Outside
    }

    /**
     * Shifts the window without changing its size, stopping at 0 or 1. For 0.1 to 0.3 and a shift
     * of -0.2, the shift is cut to -0.1, giving 0 to 0.2.
     */
    private void moveRange(float portion, boolean animated) {
        if(portion < 0) {
            portion = -(Math.min(-portion, startPosition));
        } else {
            portion = Math.min(portion, 1.0f - endPosition);
        }

        float start = startPosition + portion;
        float end = endPosition + portion;

        setRange(start, end, animated);
    }

    @Override
    public void updateTheme(CustomTheme customTheme) {
        this.customTheme = customTheme;
        // The corner bitmap is filled with the theme's content color, so it is rebuilt on the next
        // draw.
        cornerBitmapDirty = true;

        scrimPaint.setColor(customTheme.rangeScrimColor);
        framePaint.setColor(customTheme.rangeFrameColor);

        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Makes a 5 dp square filled with the content color. A DST_OUT quarter-disc is then cut out of
     * it, centered on the bitmap's bottom-right corner with the bitmap's width as radius. Only the
     * top-left area outside the curve stays opaque. Without a theme nothing is built.
     */
    protected void updateCornerCover() {
        if(customTheme == null) {
            return;
        }

        if(cornerCoverBitmap == null) {
            int size = (int) (getResources().getDisplayMetrics().density * 5);
            cornerCoverBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        int bitmapSize = cornerCoverBitmap.getWidth() * 2;
        RectF boundRect = new RectF();
        boundRect.left = 0;
        boundRect.top = 0;
        boundRect.right = bitmapSize;
        boundRect.bottom = bitmapSize;

        Canvas canvas = new Canvas(cornerCoverBitmap);
        canvas.drawColor(customTheme.contentColor);
        canvas.drawArc(boundRect, 180, 90, true, cornerPaint);

        cornerBitmapDirty = false;
    }

    /**
     * Puts the slave's visible range into fractions of the master's range. Master 100 to 300 and
     * slave 150 to 200 give 0.25 to 0.5. The listener is muted so this update does not fire
     * onPositionChange.
     */
    public void updateScale(BaseChartView master, MainChartView slave) {
        double masterRangePoints = master.endRange - master.startRange;
        double slaveRangePoints  = slave.endRange - slave.startRange;
        double slaveStartPoint   = slave.startRange - master.startRange;

        double slaveStartPosition = slaveStartPoint/masterRangePoints;
        double slaveRangeSize = slaveRangePoints/masterRangePoints;

        muteListener = true;
        setRange((float) slaveStartPosition, (float) (slaveStartPosition + slaveRangeSize));
        muteListener = false;
    }

    public int getSections() {
        return sections;
    }

    public void setSections(int sections) {
        // Takes effect on the next setRange or drag. The current positions are not snapped here.
        this.sections = sections;
    }
}
