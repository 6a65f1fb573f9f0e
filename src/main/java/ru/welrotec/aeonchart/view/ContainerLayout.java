/*
 * Paints themed background bands behind its children and plays a circular reveal over them. onDraw
 * fills the top padding with the status color and each child's bounds with a color chosen by child
 * index: the first gets the content color, the second the toolbar color, any later one white. It
 * adds a footer-colored strip under each child and fills the rest with the footer color. onLayout
 * places a thin shadow under the second child, which dispatchDraw paints after the children.
 * animateReveal stores a snapshot bitmap and a direction; each dispatchDraw then advances the
 * progress by elapsed time, cuts a circle out of the bitmap and requests another frame until the
 * progress reaches 0 or 1.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ContainerLayout extends FrameLayout implements ThemableView {
    private Bitmap revealBitmap;
    private int statusColor;
    private int toolbarColor;
    private int contentColor;
    private int footerColor;
    private Paint rectPaint = new Paint();
    /**
     * Shadow height in pixels, set to 2dp in the constructor.
     */
    private int gradientHeight = 0;
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect tempRect = new Rect();
    private RectF tempRectFloat = new RectF();
    /**
     * Reveal progress from 0 to 1: at 0 a small circle sits at the origin, at 1 a large circle is
     * centered in the view.
     */
    private float revealTransition = 0.0f;
    /**
     * +1 grows the circle, -1 shrinks it, 0 means no animation is running.
     */
    private int revealDirection = 0;
    /**
     * Wall-clock millis of the previous reveal frame; 0 makes the next frame's time step zero.
     */
    private long lastFrameTime = 0;
    /**
     * Reused as the out-array of getLocationInWindow; after animateReveal it holds the origin
     * view's center, x in window coordinates and y relative to this layout's top.
     */
    private int[] revealOrigin = new int[2];
    private GradientDrawable gradientDrawable;

    // Constructor

    public ContainerLayout(Context context) {
        this(context, null);
    }

    public ContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this, FrameLayout skips onDraw and none of the background bands would be
        // painted.
        setWillNotDraw(false);
        gradientHeight = (int) (2 * context.getResources().getDisplayMetrics().density);
        // The shadow fades from black at alpha 32 of 255 down to transparent.
        int[] colors = new int[]{Color.argb(32, 0, 0, 0), Color.argb(0, 0, 0, 0)};
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // DST_OUT erases the destination wherever the oval is drawn, which opens a hole in the
        // reveal bitmap.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    // Overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applied once children exist, so the light theme also reaches the inflated descendants.
        updateTheme(new CustomTheme(false, getResources()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The top padding is treated as the status area, so with zero padding no status band is
        // drawn.
        int statusBottom = getPaddingTop();
        int statusRight = getWidth();
        int content = getHeight();

        if (statusBottom > 0) {
            rectPaint.setColor(statusColor);
            tempRect.set(0, 0, statusRight, statusBottom);
            canvas.drawRect(tempRect, rectPaint);
        }

        int contentBottom = statusBottom;

        for (int i = 0; i < getChildCount(); i++) {
            getViewBounds(getChildAt(i), tempRect);

            int color = Color.WHITE;

            switch (i) {
                case 0:
                    color = contentColor;
                    break;
                case 1:
                    color = toolbarColor;
                    break;
            }

            rectPaint.setColor(color);
            canvas.drawRect(tempRect, rectPaint);

            rectPaint.setColor(footerColor);
            tempRect.top = tempRect.bottom;
            // A fixed 16 raw pixels, not scaled by density.
            tempRect.bottom += 16;
            canvas.drawRect(tempRect, rectPaint);

            // Tracks the lowest strip bottom; for example a child ending at 400 gives a strip to
            // 416, and in a 500-pixel-tall view the rows 416 to 500 get the footer fill below.
            contentBottom = Math.max(contentBottom, tempRect.bottom);
        }

        if (contentBottom < content) {
            tempRect.set(0, contentBottom, statusRight, content);
            rectPaint.setColor(footerColor);
            canvas.drawRect(tempRect, rectPaint);
        }

        // A 16-pixel footer strip is always painted at the very bottom, over whatever was drawn
        // there.
        rectPaint.setColor(footerColor);
        tempRect.left = 0;
        tempRect.right = getWidth();
        tempRect.bottom = getHeight();
        tempRect.top = tempRect.bottom - 16;
        canvas.drawRect(tempRect, rectPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The shadow is anchored to the bottom edge of the second child and spans the full width.
        View overlayView = getChildAt(1);

        tempRect.left = 0;
        tempRect.right = getWidth();
        tempRect.top = overlayView.getBottom();
        tempRect.bottom = tempRect.top + gradientHeight;

        gradientDrawable.setBounds(tempRect);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawing after super.dispatchDraw puts the shadow and the reveal on top of the children.
        gradientDrawable.draw(canvas);

        if (revealDirection != 0 && revealBitmap != null) {
            long now = System.currentTimeMillis();
            // Seconds since the last frame; at 3.5 units per second a full reveal takes about 0.29
            // s, and a 16 ms frame adds 0.056.
            float deltaTime = lastFrameTime == 0 ? 0.0f : 0.001f * (now - lastFrameTime);
            revealTransition += revealDirection * 3.5f * deltaTime;

            // Clamps and stops only when moving toward that end, so a fresh reveal starting at 0
            // or 1 is not stopped at once.
            if (revealTransition <= 0.0f && revealDirection < 0) {
                revealTransition = 0.0f;
                revealDirection = 0;
            } else if (revealTransition >= 1.0f && revealDirection > 0) {
                revealTransition = 1.0f;
                revealDirection = 0;
            }

            drawReveal(canvas);

            // While running, invalidate schedules the next frame; the finishing frame still draws
            // the clamped state before the bitmap is recycled.
            if (revealDirection != 0) {
                lastFrameTime = now;
                invalidate();
            } else {
                if (revealBitmap != null) {
                    revealBitmap.recycle();
                    revealBitmap = null;
                }
                lastFrameTime = 0;
            }
        }
    }

    private void drawReveal(Canvas canvas) {
        tempRectFloat.set(0.0f, 0.0f, getWidth(), getHeight());
        // The offscreen layer confines the DST_OUT erase to the bitmap, so the children drawn
        // earlier stay untouched and show through the hole.
        int saveCount = canvas.saveLayer(tempRectFloat, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(revealBitmap, 0.0f, 0.0f, null);

        float ti = 1.0f - revealTransition;
        float x = getWidth();
        float y = getHeight();
        // Linear interpolation moves the center from the origin at 0 to the view center at 1.
        float x0 = revealOrigin[0] * ti + (x / 2.0f) * revealTransition;
        float y0 = revealOrigin[1] * ti + (y / 2.0f) * revealTransition;
        float sx = Math.max(x, y);
        // Radius runs from 5% to 60% of the larger side; for 1080x1920 at 0.5 it is 1920*0.3 +
        // 1920*0.025 = 624.
        float radius = sx * 0.6f * revealTransition + sx * 0.05f * ti;

        tempRectFloat.left = x0 - radius;
        tempRectFloat.top = y0 - radius;
        tempRectFloat.right = x0 + radius;
        tempRectFloat.bottom = y0 + radius;

        canvas.drawOval(tempRectFloat, clearPaint);
        canvas.restoreToCount(saveCount);
    }

    // Implementations

    void getViewBounds(View view, Rect rect) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Depth-first walk: a child gets updateTheme if it implements ThemableView and is then
     * descended into if it is a ViewGroup.
     */
    public static void applyThemeToChildren(ViewGroup viewGroup, CustomTheme theme) {
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ThemableView) {
                ((ThemableView) child).updateTheme(theme);
            }

            if (child instanceof ViewGroup) {
                applyThemeToChildren((ViewGroup) child, theme);
            }
        }
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        statusColor = theme.statusColor;
        toolbarColor = theme.toolbarColor;
        contentColor = theme.contentColor;
        footerColor = theme.footerColor;

        // Passing this pushes the theme to every descendant of the layout.
        applyThemeToChildren(this, theme);
        invalidate();
    }

    /**
     * Recycles any pending bitmap and stops the animation, invalidating only when one was running.
     */
    public void cancelReveal() {
        if (revealBitmap != null) {
            revealBitmap.recycle();
            revealBitmap = null;
        }

        if (revealDirection != 0) {
            revealDirection = 0;
            invalidate();
        }
    }

    /**
     * Takes the bitmap over and recycles the previous one; "in" grows the circle from 0 to 1,
     * otherwise it shrinks from 1 to 0, and a null bitmap starts nothing.
     */
    public void animateReveal(Bitmap bitmap, boolean in, View origin) {
        if (revealBitmap != null) {
            revealBitmap.recycle();
        }
        revealBitmap = bitmap;

        if (revealBitmap != null) {
            revealTransition = in ? 0.0f : 1.0f;
            revealDirection = in ? 1 : -1;
        }

        // Only this layout's window y is kept, and it is subtracted below; for a layout at y 50
        // and a 40x40 origin at (100, 300) the result is (120, 270).
        getLocationInWindow(revealOrigin);
        float yRoot = revealOrigin[1];

        origin.getLocationInWindow(revealOrigin);
        revealOrigin[0] += origin.getWidth() / 2;
        revealOrigin[1] += origin.getHeight() / 2 - yRoot;

        // Starts the clock now, so the first frame's time step is measured from this call.
        lastFrameTime = System.currentTimeMillis();
        invalidate();
    }

    public boolean isRevealing() {
        return revealDirection != 0;
    }
}
