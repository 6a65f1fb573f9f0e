/*
 * Draws the highlight for one selected data position: a vertical line across the bounds at that
 * position's x, and a ringed dot on each active slice's value at that position. The inherited
 * transition value fades both in and out, and updateTheme should run before drawing so the line
 * color and its base alpha are known. The position maps to x through the layer's horizontal scale
 * and padding, and each value maps to y through its slice's vertical scale and fromValue.
 */
package ru.welrotec.aeonchart.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.view.CustomTheme;

public class PointSelectionOverlayDrawable extends SelectionOverlayDrawable {

    private Paint overlayStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint overlayFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float overlayCircleRadius;

    public PointSelectionOverlayDrawable(float density, ChartLayer layer) {
        super(layer);

        paint.setStrokeWidth(1 * density);
        overlayStrokePaint.setStrokeWidth(2 * density);
        overlayStrokePaint.setStyle(Paint.Style.STROKE);
        overlayFillPaint.setStyle(Paint.Style.FILL);

        // The half stroke width is subtracted so the ring's outer edge lands at 5 dp: at density 2
        // the stroke is 4 px, the radius is 10 − 2 = 8 px, and the outer edge is 8 + 2 = 10 px.
        overlayCircleRadius = 5 * density - overlayStrokePaint.getStrokeWidth() / 2;
    }

    private float originalPaintAlpha = 1f;
    @Override
    public void updateTheme(CustomTheme theme) {
        paint.setColor(theme.chartDividerColor);
        // The theme color's own alpha is kept as a fraction so fading multiplies it instead of
        // replacing it; it stays 1f until a theme is applied.
        originalPaintAlpha = paint.getAlpha() / 255f;
        overlayFillPaint.setColor(theme.contentColor);
    }

    @Override
    public void draw(Canvas canvas) {
        if (layer == null || transition == 0f) {
            return;
        }

        Rect bounds = getBounds();

        double scale = layer.getHorizontalScale();
        // The offset from positionFrom is truncated to whole pixels before the padding and the
        // bounds' left edge are added.
        float pointX = bounds.left + layer.sidePadding + (int)((position - layer.positionFrom) * scale);

        int alpha = (int)(transition * 255);
        paint.setAlpha((int)(255 * transition * originalPaintAlpha));
        canvas.drawLine(pointX, bounds.top, pointX, bounds.bottom, paint);

        for (int i = 0, count = layer.slices.size(); i < count; i++) {
            ChartLayer.Slice slice = layer.slices.get(i);
            if (!slice.isActive())
                continue;

            scale = slice.getVerticalScale();
            // y grows upward from the bottom edge, so a value equal to fromValue lands exactly on
            // bounds.bottom.
            float pointY = (float)(bounds.bottom - scale * (slice.column.values[position] - slice.fromValue));

            tempRect.set(pointX - overlayCircleRadius, pointY - overlayCircleRadius,
                    pointX + overlayCircleRadius, pointY + overlayCircleRadius);

            overlayStrokePaint.setColor(slice.column.color);
            overlayStrokePaint.setAlpha(alpha);
            overlayFillPaint.setAlpha(alpha);
            // The fill goes first so the colored ring is stroked over the content-colored disc.
            canvas.drawOval(tempRect, overlayFillPaint);
            canvas.drawOval(tempRect, overlayStrokePaint);
        }
    }

}
