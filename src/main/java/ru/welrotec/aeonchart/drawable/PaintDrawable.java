/*
 * Abstract drawable base that routes alpha and color filter changes into one shared anti-aliased
 * paint, so subclasses drawing with it pick them up.
 */
package ru.welrotec.aeonchart.drawable;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the app's drawables: they draw with {@link #paint}.
 */
public abstract class PaintDrawable extends Drawable {
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent whatever the alpha, so callers always blend it.
        return PixelFormat.TRANSLUCENT;
    }
}
