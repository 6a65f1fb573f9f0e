/*
 * Base for selection overlays: it holds the selected position, the layer that supplies geometry,
 * and a transition between 0 and 1 that subclasses use as visibility. setShow either jumps
 * transition to its end value or sets a direction, which animate then advances each frame. Callers
 * keep calling animate while it returns true.
 */
package ru.welrotec.aeonchart.drawable;

import android.graphics.RectF;

import ru.welrotec.aeonchart.graphics.ChartLayer;
import ru.welrotec.aeonchart.view.CustomTheme;

public abstract class SelectionOverlayDrawable extends PaintDrawable {

    protected float transition = 0;
    protected int position;

    /**
     * +1 while fading in, −1 while fading out, 0 once settled.
     */
    protected int transitionDirection = 0;

    protected RectF tempRect = new RectF();
    protected ChartLayer layer;

    public abstract void updateTheme(CustomTheme theme);

    SelectionOverlayDrawable(ChartLayer layer) {
        this.layer = layer;
    }

    public int getPosition() {
        return position;
    }

    public void setSelection(int position) {
        this.position = position;
    }

    public void setShow(boolean value, boolean animation) {
        if (animation) {
            transitionDirection = value ? 1 : -1;
        }
        else {
            transitionDirection = 0;
            transition = (value ? 1f : 0f);
        }
    }

    public boolean animate(float elapsed) {
        if (transitionDirection > 0) {
            // Fading in runs twice as fast as fading out: with elapsed 0.05, transition rises by
            // 0.4 here but falls by only 0.2 below.
            transition += elapsed * 8f;
            if (transition >= 1) {
                transition = 1;
                transitionDirection = 0;
            }
        }
        else if (transitionDirection < 0) {
            transition -= elapsed * 4f;
            if (transition <= 0) {
                transition = 0;
                transitionDirection = 0;
            }
        }

        // True means another frame is still needed to finish the fade.
        return transitionDirection != 0;
    }
}
