/*
 * Draws a pie chart whose show and hide, per-sector value and selection slide are all advanced by
 * animate, which a caller must run each frame before draw. animate moves each sector's value
 * toward its target and recomputes fractions from the sum of current values. When percentHelper is
 * set, it also fills in the label strings. draw lays sectors clockwise from an angle that reaches
 * 90 degrees at full show, and hitTest maps a touch angle back to a sector index in that same
 * order. setSectorsCount must size the list before setSectorValues or getSector use an index.
 */
package ru.welrotec.aeonchart.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

import ru.welrotec.aeonchart.util.PercentHelper;
import ru.welrotec.aeonchart.view.CustomTheme;

public class PieChartDrawable extends PaintDrawable {

	public static class Sector {
		public int color;
		public String title;
		public String label;

		/**
		 * Fraction of the current total, written only by animate when percentHelper is set, and
		 * read by draw and hitTest.
		 */
		double percentValue;
		public long targetValue;
		long value;
		long baseValue;

		public boolean selected = false;
		public float selectedTransition = 0;


		public boolean animate(float timeDelta) {
			boolean animating = false;

			if (selected && selectedTransition < 1) {
				// Selection slides in or out at 5 per second, about 0.2 s end to end.
				selectedTransition += timeDelta * 5;

				if (selectedTransition > 1) {
					selectedTransition = 1;
				} else {
					animating = true;
				}
			}

			if (!selected && selectedTransition > 0) {
				selectedTransition -= 5 * timeDelta;

				if (selectedTransition < 0) {
					selectedTransition = 0;
				} else {
					animating = true;
				}
			}

			// Speed is three times the full distance from baseValue per second, so a change
			// finishes in about a third of a second; e.g. base 100 and target 400 give 900 per
			// second, so 0.1 s later value is 190.
			double valueDelta = (targetValue - baseValue) * 3;
			long newValue = (long)(value + valueDelta * timeDelta);

			if (valueDelta > 0) {
				if (newValue > targetValue) {
					newValue = targetValue;
				} else {
					animating = true;
				}
			} else if (valueDelta < 0) {
				if (newValue < targetValue) {
					newValue = targetValue;
				} else {
					animating = true;
				}
			}

			value = newValue;

			return animating;
		}
	}

	private int contentColor = 0;

	public int padding = 0;

	private float transition;
	private int transitionDirection = 0;

	private ArrayList<Sector> sectors = new ArrayList<>();

	private RectF tempRect = new RectF();

	public PercentHelper percentHelper;

	public PieChartDrawable() {
		super();

		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}

	@Override
	public void draw(Canvas canvas) {
		if (transition == 0) {
			return;
		}

		Rect bounds = getBounds();

		int alpha = (int)(255 * transition);

		paint.setColor(contentColor);
		paint.setAlpha(alpha);
		canvas.drawRect(bounds, paint);

		// Uses integer halves of the bounds; padding also sets how far a selected sector slides
		// out.
		float radius = (float)Math.min(bounds.width() / 2, bounds.height() / 2) - padding;
		float cx = bounds.centerX();
		float cy = bounds.centerY();

		// Labels
		float minTextSize = radius * 0.06f;
		float maxTextSize = radius * 0.5f;
		float outerLabelRadius = radius * 0.8f;
		float innerLabelRadius = radius * 0.4f;

		// Animation
		float scale;
		int saveCount = canvas.save();
		if (transition < 1) {
			scale = 0.7f + 0.3f * transition;

			canvas.scale(scale, scale, cx, cy);
		}

		float slideDistance = padding * 0.5f;

		// Sectors start at 65 degrees and settle at 90 once fully shown; canvas angles run
		// clockwise from the positive x axis.
		float startAngle = 65.0f + 25.0f * transition;

		int sectorsCount = sectors.size();
		for (int i = 0; i < sectorsCount; i++) {
			Sector sector = sectors.get(i);

			float sweepAngle = (float)(360 * sector.percentValue);
			float sliceCenterAngle = startAngle + sweepAngle / 2;

			float sectorX = cx;
			float sectorY = cy;
			if (sector.selectedTransition > 0) {
				// A selected sector moves outward along its middle angle by up to half the
				// padding.
				sectorX = (float)(cx + slideDistance * sector.selectedTransition * Math.cos(Math.toRadians(sliceCenterAngle)));
				sectorY = (float)(cy + slideDistance * sector.selectedTransition * Math.sin(Math.toRadians(sliceCenterAngle)));
			}

			tempRect.set(sectorX - radius, sectorY - radius, sectorX + radius, sectorY + radius);

			paint.setColor(sector.color);
			paint.setAlpha(alpha);
			canvas.drawArc(tempRect, startAngle, sweepAngle, true, paint);

			// Sectors under 2 % get no label.
			if ((float)sector.percentValue >= 0.02f) {
				float s = (float)sector.percentValue;
				// Larger sectors get bigger labels placed nearer the centre; e.g. radius 200 and s
				// = 0.25 give a text size of 34 at a distance of 140.
				float textSize = minTextSize * (1 - s) + maxTextSize * s;
				float labelRadius = outerLabelRadius * (1 - s) + innerLabelRadius * s;
				float labelX = (float)(sectorX + labelRadius * Math.cos(Math.toRadians(sliceCenterAngle)));
				float labelY = (float)(sectorY + labelRadius * Math.sin(Math.toRadians(sliceCenterAngle)));

				paint.setColor(Color.WHITE);
				paint.setAlpha(alpha);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(textSize);
				// Shifts the baseline down by a quarter of the text size so the text sits near the
				// computed point.
				canvas.drawText(sector.label, labelX, labelY + 0.25f * textSize, paint);
			}

			startAngle += sweepAngle;
		}
		canvas.restoreToCount(saveCount);
	}

	public void updateTheme(CustomTheme theme) {
		contentColor = theme.contentColor;
	}

	/**
	 * Update animations.
	 * @param timeDelta time elapsed since last frame
	 * @return True if something is animating and view should be updated
	 */
	public boolean animate(float timeDelta) {
		boolean animating = false;

		if (transitionDirection > 0) {
			transition += timeDelta * 3;

			if (transition > 1) {
				transition = 1;

				transitionDirection = 0;
			} else {
				animating = true;
			}
		}
		if (transitionDirection < 0) {
			transition -= timeDelta * 3;

			if (transition < 0) {
				transition = 0;

				transitionDirection = 0;
			} else {
				animating = true;
			}
		}

		int c = sectors.size();
		double currentTotal = 0;
		for (int i = 0; i < c; i++) {
			Sector sector = sectors.get(i);

			animating |= sector.animate(timeDelta);

			currentTotal += sector.value;
		}

		// Call order kept here is prepare, then one fraction per index, then finish, and only then
		// getPercentString per index.
		if (percentHelper != null) {
			percentHelper.prepare(sectors.size());
			c = sectors.size();
			for (int i = 0; i < c; i++) {
				Sector sector = sectors.get(i);

				sector.percentValue = sector.value / currentTotal;

				percentHelper.setFractionValue(i, (float)sector.percentValue);
			}
			percentHelper.finish();
			c = sectors.size();
			for (int i = 0; i < c; i++) {
				Sector sector = sectors.get(i);

				sector.label = percentHelper.getPercentString(i);
			}
		}

		return animating;
	}

	public void setSectorsCount(int count) {
		int c = sectors.size();
		while (c < count) {
			sectors.add(new Sector());
			c++;
		}

		// Removes from the end, so surviving sectors keep their state.
		while (sectors.size() - 1 >= count) {
			sectors.remove(sectors.size() - 1);
		}
	}

	public void setSectorValues(int sectorIndex, String name, int color, long value, boolean animate) {
		Sector sector = sectors.get(sectorIndex);

		sector.title = name;
		sector.targetValue = value;
		if (!animate) {
			sector.value = sector.targetValue;
		}
		// Setting baseValue to the current value makes the speed depend on the remaining distance;
		// with animate false the value jumps to the target.
		sector.baseValue = sector.value;
		sector.color = color;
	}

	public void setSelectedSector(int position) {
		int chartSectorsCount = sectors.size();
		for (int i = 0; i < chartSectorsCount; i++) {
			sectors.get(i).selected = i == position;
		}
	}

	public void setShow(boolean show, boolean animate) {
		if (animate) {
			transitionDirection = show ? 1 : -1;
		} else {
			transitionDirection = 0;
			transition = show ? 1 : 0;
		}
	}

	public int hitTest(float x, float y) {
		Rect bounds = getBounds();

		x -= bounds.centerX();
		y -= bounds.centerY();

		float angle = (float)Math.toDegrees(Math.atan2(y, x));

		// atan2 gives −180 to 180 degrees; shifting angles under 90 by 360 puts every angle in 90
		// to 450, matching sectors laid out from 90. Distance from the centre and the selection
		// slide are not checked, and a point exactly on a sector boundary returns −1.
		float startAngle = 90;
		if (angle < 90) {
			angle = 360 + angle;
		}

		int cSectors = sectors.size();
		for (int i = 0; i < cSectors; i++) {
			Sector sector = sectors.get(i);

			float sweepAngle = (float)(360 * sector.percentValue);

			if (angle > startAngle && angle < startAngle + sweepAngle) {
				return i;
			}

			startAngle += sweepAngle;
		}

		return -1;
	}

	public boolean isShowing() {
		// True while shown or appearing, false as soon as hiding starts.
		return transitionDirection >= 0 && transition > 0;
	}

	public boolean isOpaque() {
		return transitionDirection == 0 && transition == 1;
	}

	public Sector getSector(int index) {
		return sectors.get(index);
	}

	public Sector getSelectedSector() {
		for (Sector sector : sectors) {
			if (sector.selected) {
				return sector;
			}
		}

		return null;
	}

	public void clearSelection() {
		for (Sector sector : sectors) {
			sector.selected = false;
		}
	}
}
