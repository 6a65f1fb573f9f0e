package ru.welrotec.aeonchart.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;

import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.view.CustomTheme;

/**
 * Drawable used to draw the inverted selection overlays for certain
 * kinds of graphs, that need to cover everything outside of the selected item.
 */
public class BarSelectionOverlayDrawable extends SelectionOverlayDrawable {
    public BarSelectionOverlayDrawable(ChartLayer layer) {
        super(layer);
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        paint.setColor(theme.contentColor);
    }

    @Override
    public void draw(Canvas canvas) {
        if (layer == null || transition == 0) return;

        final Rect bounds = getBounds();

        double xScale = layer.getHorizontalScale();

        // Left edge of the selected bar, shifted half a bar so the bar is centered on its index.
        // E.g. position 10, positionFrom 8, xScale 20 gives 30 px past the padding.
        float position = layer.sidePadding + bounds.left +
                (float) ((this.position - layer.positionFrom - 0.5) * xScale);

        // At full transition alpha is 0xc0 (192 of 255).
        paint.setAlpha((int)(transition * 0xc0));
        canvas.drawRect(bounds.left, bounds.top, position, bounds.bottom, paint);
        // Leaves exactly one bar width (xScale) unshaded.
        canvas.drawRect((float) (position + xScale), bounds.top, bounds.right, bounds.bottom, paint);
    }
}
