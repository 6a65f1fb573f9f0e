/*
 * Draws a magnifier icon with a minus sign, 18 dp square, using one round-capped stroke paint: a
 * lens circle, a short horizontal stroke inside it, and a diagonal handle toward the lower right.
 * Every coordinate is scaled by density from the top-left corner of the bounds. The 18 dp size is
 * reported as both the minimum and the intrinsic size.
 */
package ru.welrotec.aeonchart.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ZoomOutDrawable extends PaintDrawable {

    private float density;
    private int width;
    private int height;

    public ZoomOutDrawable(float density, int color) {
        this.density = density;

        width = (int)(18 * density);
        height = width;

        paint.setStrokeWidth(2 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        float left = bounds.left;
        float top = bounds.top;

        float vCenter = top + 7 * density;
        // The minus starts 5.5 dp in and runs 3 dp, so it is centered on the lens center at 7 dp.
        float minusLeft = left + 5.5f * density;

        canvas.drawCircle(left + 7 * density, vCenter, 5.5f * density, paint);
        canvas.drawLine(minusLeft, vCenter, minusLeft + 3f * density, vCenter, paint);
        // The handle runs 4.3 dp along each axis from (12.2, 12.2) dp, a 45° line that starts just
        // outside the lens; the lens edge on that diagonal is at about 7 + 3.9 = 10.9 dp.
        canvas.drawLine(left + 12.2f * density, top + 12.2f * density, left + 12.2f * density + 4.3f * density, top + 12.2f * density + 4.3f * density, paint);
    }

    @Override
    public int getMinimumWidth() {
        return width;
    }

    @Override
    public int getMinimumHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
