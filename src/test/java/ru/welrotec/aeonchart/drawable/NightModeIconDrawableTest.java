/*
 * Draws the night-mode icon at level 1 into a 48 by 48 bitmap and checks that the canvas matrix is
 * identity again afterwards, so any transform the drawable applies is undone.
 */
package ru.welrotec.aeonchart.drawable;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightModeIconDrawableTest {

    @Test
    public void drawingTheSunLeavesTheCanvasAsItWas() {
        NightModeIconDrawable icon = new NightModeIconDrawable(RuntimeEnvironment.getApplication());
        icon.setBounds(0, 0, 48, 48);
        // The test treats level 1 as the sun state.
        icon.setLevel(1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));

        icon.draw(canvas);

        assertTrue(canvas.getMatrix().isIdentity());
    }
}
