/*
 * Draws a thin grey chevron pointing right, from the top-left corner to the middle of the right
 * edge and back to the bottom-left, with an intrinsic size of 5 by 11 density-scaled pixels.
 */
package ru.welrotec.aeonchart.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DisclosureDrawable extends PaintDrawable {

	private int width = 0;
	private int height = 0;

	public DisclosureDrawable(Context context) {
		super();

		float density = context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(0xffD2D5D7);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        width = (int)(5 * density);
        height = (int)(11 * density);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();

		float sw = paint.getStrokeWidth();
		// Half a stroke of inset keeps the round caps inside the bounds.
		float inset = sw / 2;
		float w = r.width() - sw;
		float h = r.height() - sw;
		float hh = h / 2;
		canvas.drawLine(r.left + inset,		r.top + inset,	r.left + inset + w,	r.top + hh,			paint);
		canvas.drawLine(r.left + inset + w,	r.top + hh,		r.left + inset,		r.top + h - inset,	paint);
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
