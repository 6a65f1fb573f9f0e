/*
 * Serves as the base Drawable for axis labels, holding a shared text Paint whose size comes from
 * the constructor and colour from updateTheme, together with per-label state classes. BaseLabel
 * fades its alpha toward 255 or 0 in update. LabelText caches the formatted text and its measured
 * width. setAlpha and setColorFilter ignore their input, and subclasses supply animate and draw.
 */
package ru.welrotec.aeonchart.graphics;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.text.NumberFormat;

import ru.welrotec.aeonchart.util.CustomDateFormat;
import ru.welrotec.aeonchart.view.CustomTheme;

public abstract class LabelsDrawable extends Drawable {

    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float originalLabelAlpha = 1f;

    public LabelsDrawable(float textSize) {
        labelPaint.setTextSize(textSize);
    }

    public void updateTheme(CustomTheme theme) {
        labelPaint.setColor(theme.chartLabelColor);
        // Stores the theme colour's alpha as 0..1 before subclasses overwrite the paint alpha per
        // label, so they can multiply by it; it stays 1 until updateTheme is called.
        originalLabelAlpha = labelPaint.getAlpha() / 255f;
    }

    public abstract boolean animate(float dt);

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    static class BaseLabel {
        LabelText primary = new LabelText();

        boolean active = true;
        int alpha = 255;
        long value = 0;
        
        /** 
         * @return true если нужна дальнейшая анимация
         */
        boolean update(float dt) {
            // 768 alpha steps per unit of dt, so a full fade takes about 255 / 768 ≈ 0.33 units.
            // The compound assignment truncates to int, and the step that clamps returns false.
            float speed = 768f;
            if (active) {
                alpha += dt * speed;
                if (alpha > 255) {
                    alpha = 255;
                    return false;
                }
            } else {
                alpha -= dt * speed;
                if (alpha < 0) {
                    alpha = 0;
                    return false;
                }
            }
            return true;
        }

        public void reset() {
            alpha = 255;
            active = true;
        }
    }

    static class LabelText {
        /**
         * Starts at value 0, so setValue(0) on a fresh instance changes nothing: the text stays
         * "0" and the date overload returns false.
         */
        String valueText = "0";
        long value = 0;
        float width;

        void setValue(long value, NumberFormat format) {
            if (this.value != value) {
                this.value = value;
                this.valueText = format.format(value);
            }
        }

        /**
         * Returns true only when the value changed, so the caller knows to remeasure the width.
         */
        boolean setValue(long value, CustomDateFormat format) {
            if (this.value != value) {
                this.value = value;
                this.valueText = format.format(value);
                return true;
            }
            return false;
        }

        public void updateBounds(Paint paint) {
            this.width = paint.measureText(valueText);
        }
    }
}
