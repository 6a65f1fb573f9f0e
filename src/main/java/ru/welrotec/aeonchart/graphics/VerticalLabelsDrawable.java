/*
 * Draws horizontal divider lines with value labels for a chart's vertical axis, keeping a sorted
 * list of labels that fade in and out as the axis range changes. updateFromLayers is the entry
 * point: it sums the shown range from the layers and, for an active layer, calls
 * setTargetVerticalRange, which picks a label step and calls update to add or deactivate labels on
 * the new grid. animate advances each label's own transition, and draw places labels by the
 * current shown range, dropping and pooling labels that are inactive and fully transparent. With
 * two scaled Y axes, updateSecondLabels maps each label onto the second axis so its text is drawn
 * at the right edge in that column's color.
 */
package ru.welrotec.aeonchart.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import ru.welrotec.aeonchart.model.Column;
import ru.welrotec.aeonchart.view.BaseChartView;
import ru.welrotec.aeonchart.view.CustomTheme;

public class VerticalLabelsDrawable extends LabelsDrawable {
    Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Step between neighbouring label values; labels sit at whole multiples of it, counted from
     * zero.
     */
    private long divisor;
    /**
     * Range currently shown, which may be mid-animation; draw positions labels from it, while the
     * target range below decides which labels exist.
     */
    private double rangeFrom;
    private double rangeTo;

    private double targetRangeFrom;
    private double targetRangeTo;
    /**
     * Range of the second Y axis, used only while drawSecondRange is set.
     */
    private double secondaryRangeFrom;
    private double secondaryRangeTo;

    private boolean drawSecondRange;

    /**
     * Holds up to 30 reset labels for reuse, so repeated range changes don't allocate new ones.
     */
    private ArrayList<Label> labelPool = new ArrayList<>();

    /**
     * Pixels kept free at the top of the bounds; the shown range is mapped onto the height below
     * them.
     */
    public int topSpace = 10;

    private NumberFormat labelNumberFormat = NumberFormat.getNumberInstance();

    private int customLeftColor = Color.BLACK;
    private int customRightColor = Color.BLACK;
    /**
     * Kept sorted by ascending value; update relies on this order to merge in the labels of a new
     * grid.
     */
    private ArrayList<Label> labels = new ArrayList<>();
    /**
     * Divider alpha from the theme as a 0..1 factor, multiplied into each label's alpha when its
     * line is drawn.
     */
    private float originalDividerAlpha = 1.0f;
    public float labelBottomMargin;

    public VerticalLabelsDrawable(float textSize, float labelBottomMargin, float dividerWidth) {
        super(textSize);
        dividerPaint.setStrokeWidth(dividerWidth);
        this.labelBottomMargin = labelBottomMargin;
    }

    /**
     * A positive count picks a divisor for about that many labels; a non-positive one is the negated divisor itself.
     */
    public void setTargetVerticalRange(double from, double to, long desiredLabelsCount) {
        // Does nothing when the target range is unchanged, so calling it on every pass doesn't
        // rebuild the labels.
        if (targetRangeFrom != from || targetRangeTo != to) {
            targetRangeFrom = from;
            targetRangeTo = to;
            if (desiredLabelsCount > 0) {
                double spread = targetRangeTo - targetRangeFrom;
                // Synthetic divider based on spread and desired labels count
                long syntheticFactor = (int) (spread != 0.0 ? targetRangeTo / spread : 1.0);
                long labelsCount = syntheticFactor * desiredLabelsCount;

                this.divisor = makeNiceDivisor(targetRangeTo, (int) labelsCount);
            } else {
                // Here the caller gives the step directly as a negative number: -25 yields labels
                // every 25.
                this.divisor = -desiredLabelsCount;
            }
            update();
        }
    }

    @Override
    public boolean animate(float t) {
        // Returns true while any label's own update reports that it needs another frame.
        boolean runAgain = false;
        for (int i = labels.size() - 1; i >= 0; i--) {
            Label label = labels.get(i);
            if (label.update(t)) {
                runAgain = true;
            }
        }
        return runAgain;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        float halfLine = dividerPaint.getStrokeWidth() * 0.5f;

        double rangeSpread;
        double pix = 0;
        // A zero shown spread leaves pix at 0, so every label is placed on the bottom line instead
        // of dividing by zero.
        if ((rangeSpread = rangeTo - rangeFrom) != 0.0) {
            // Pixels per value unit: with a height of 300, topSpace 10 and range 0..120, pix is
            // 290 / 120, so the label for 60 sits about 145 pixels above the bottom.
            pix = (bounds.height() - topSpace) / rangeSpread;
        }

        int initialTextColor = labelPaint.getColor();
        // Walks backwards so labels removed below don't shift the indexes still to be visited.
        for (int i = labels.size() - 1; i >= 0; i--) {
            Label label = labels.get(i);
            if (label.alpha > 0) {
                int y = (int) (bottom - (label.value - rangeFrom) * pix - halfLine);
                // Skips lines that would land in the top space, with a 2-pixel allowance, such as
                // labels above the shown range.
                if (y < top + topSpace - 2) {
                    continue;
                }
                dividerPaint.setAlpha((int) (label.alpha * originalDividerAlpha));
                canvas.drawLine(left, y, right, y, dividerPaint);
                if (drawSecondRange) {
                    // With two axes, the left text takes the primary column color at the label's
                    // own alpha, without the theme's label alpha; the paint color is restored
                    // after the label.
                    labelPaint.setColor(customLeftColor);
                    labelPaint.setAlpha(label.alpha);
                } else {
                    labelPaint.setAlpha((int) (label.alpha * originalLabelAlpha));
                }
                canvas.drawText(label.primary.valueText, left, y - labelBottomMargin, labelPaint);

                if (drawSecondRange && label.secondary != null) {
                    labelPaint.setColor(customRightColor);
                    labelPaint.setAlpha(label.alpha);
                    // Right alignment anchors the secondary text at the right edge; it is reset to
                    // left because the next label's primary text is anchored at the left edge.
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label.secondary.valueText, right, y - labelBottomMargin, labelPaint);
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                }
                if (drawSecondRange) {
                    labelPaint.setColor(initialTextColor);
                }
            } else if (!label.active) {
                recycleLabel(labels.remove(i));
            }
        }
    }

    /**
     * Merges the grid for the target range into the sorted label list: it walks multiples of
     * divisor from zero, reuses a label whose value matches, inserts a new one ahead of the first
     * larger label, and marks labels below the target start or between grid points as inactive.
     * labelsIndex only moves forward, so each pass resumes after the last matched or inserted
     * label.
     */
    private void update() {
        int labelsIndex = 0;
        int divisorIndex = 0;
        long value = 0;
        // Add new labels and mark existing
        while (value < targetRangeTo) {
            value = divisorIndex * divisor;
            boolean found = false;
            for (int i = labelsIndex, size = labels.size(); i < size; i++) {
                Label label = labels.get(i);
                if (label.value < targetRangeFrom) {
                    label.active = false;
                } else if (label.value == value) {
                    found = true;
                    label.active = true;
                    labelsIndex = i + 1;
                    break;
                } else if (label.value <= value) {
                    label.active = false;
                } else {
                    // Grid points below the target start get no label; the loop still breaks so
                    // the next multiple scans from the same position.
                    if (value >= targetRangeFrom) {
                        found = true;
                        label = obtainLabel();
                        label.setValue(0, value, labelNumberFormat);
                        labels.add(i, label);
                        labelsIndex = i + 1;
                    }
                    break;
                }
            }
            // No larger label exists, so the value is appended at the end, which keeps the list
            // sorted.
            if (value >= targetRangeFrom && !found) {
                Label label = obtainLabel();
                label.setValue(0, value, labelNumberFormat);
                labels.add(label);
                labelsIndex = labels.size();
            }
            divisorIndex++;
        }
    }

    /**
     * Maps each label's position within the shown range onto the secondary range: with shown range
     * 0..100 and secondary 0..50, the label for 40 has ratio 0.4 and gets the text 20, truncated
     * to a whole number. Labels outside the shown range keep their previous secondary text, and a
     * zero shown spread returns before dividing.
     */
    private void updateSecondLabels() {
        double rangeSpread = rangeTo - rangeFrom;
        double secondarySpread = secondaryRangeTo - secondaryRangeFrom;

        if (rangeSpread == 0.0) {
            return;
        }

        for (int i = 0, length = labels.size(); i < length; i++) {
            Label label = labels.get(i);
            double value = label.value;
            double ratio = (value - rangeFrom) / rangeSpread;
            if (ratio < 0.0 || ratio > 1.0) {
                continue;
            }
            value = secondaryRangeFrom + ratio * secondarySpread;
            label.setValue(1, (long) value, labelNumberFormat);
        }
    }

    /**
     * Get the divisor based on the given range and number of labels
     *
     * @param rangeEnd    end of the range
     * @param labelsCount expected number of labels
     */
    private long makeNiceDivisor(double rangeEnd, int labelsCount) {
        double initialValue = rangeEnd / labelsCount;
        double value = initialValue;
        long coef = 1;
        int zeroes = 0;
        for (int i = 0; i < 10; i++) {
            if (value < 10) {
                coef = Math.max(1, Math.round(value));
                for (int j = 0; j < zeroes; j++) {
                    coef *= 10;
                }
                break;
            } else {
                value = value / 10;
                zeroes++;
            }
        }
        if (rangeEnd / coef > labelsCount) {
            coef += coef / 2;
        }
        return coef;
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        super.updateTheme(theme);
        dividerPaint.setColor(theme.chartDividerColor);
        // Read from the paint after setting the theme color, so it reflects that color's alpha
        // channel.
        originalDividerAlpha = dividerPaint.getAlpha() / 255.0f;
    }

    private void recycleLabel(Label label) {
        // Labels beyond 30 are not pooled and are left for garbage collection.
        if (labelPool.size() < 30) {
            label.reset();
            labelPool.add(label);
        }
    }

    private Label obtainLabel() {
        if (labelPool.isEmpty()) {
            return new Label();
        }
        return labelPool.remove(labelPool.size() - 1);
    }

    static class Label extends LabelsDrawable.BaseLabel {
        LabelText secondary = null;

        /**
         * Index 0 sets the label's numeric value and primary text; index 1 sets only the
         * second-axis text, creating it on first use; other indexes do nothing.
         */
        void setValue(int idx, long value, NumberFormat format) {
            if (idx == 0) {
                this.value = value;
                primary.setValue(value, format);
            } else if (idx == 1) {
                if (secondary == null) {
                    secondary = new LabelText();
                }
                secondary.setValue(value, format);
            }
        }
    }

    /**
     * Recomputes the shown range as the sum of each layer's slice range weighted by its
     * activityTransition, so the axis moves as layers are toggled. Only an active layer sets the
     * target range and second-axis state, and a later active layer overrides an earlier one.
     */
    public void updateFromLayers(ArrayList<BaseChartView.BaseLayerController> items) {
        rangeFrom = 0.0;
        rangeTo = 0.0;
        for (int i = 0, size = items.size(); i < size; i++) {
            BaseChartView.BaseLayerController controller = items.get(i);
            CanvasChartLayer layer = controller.layer;
            // An area layer forces a fixed 0..100 axis with a step of 25 and no second axis, and
            // ends the pass without looking at the remaining layers.
            if (layer.chart.chartType == Column.Type.AREA) {
                rangeFrom = 0.0;
                rangeTo = 100.0;
                setTargetVerticalRange(rangeFrom, rangeTo, -25);
                drawSecondRange = false;
                return;
            }

            List<ChartLayer.Slice> slices = layer.slices;
            ChartLayer.Slice sliceToDraw;
            ChartLayer.Slice secondarySlice = null;

            sliceToDraw = slices.get(0);

            // If it's chart with scaled Y axes, calculate secondary range
            if (layer.chart.y_scaled) {
                // Slice 1 is the second axis, so a scaled layer needs at least two slices; a
                // hidden second slice is dropped, and if only the first is hidden, slice 1 becomes
                // the single axis drawn.
                secondarySlice = slices.get(1);
                if (!secondarySlice.isActive()) {
                    secondarySlice = null;
                } else if (!sliceToDraw.isActive()) {
                    sliceToDraw = secondarySlice;
                    secondarySlice = null;
                }
            }

            rangeFrom += sliceToDraw.fromValue * layer.activityTransition;
            rangeTo += sliceToDraw.toValue * layer.activityTransition;

            if (layer.active) {
                // Asks for about 6 labels across the drawn slice's target range.
                setTargetVerticalRange(sliceToDraw.targetFromValue, sliceToDraw.targetToValue, 6);
                if (secondarySlice != null) {
                    secondaryRangeFrom = secondarySlice.targetFromValue;
                    secondaryRangeTo = secondarySlice.targetToValue;
                    drawSecondRange = true;
                    // Runs after setTargetVerticalRange so labels just added for the new grid also
                    // get second-axis text.
                    updateSecondLabels();
                    customLeftColor = sliceToDraw.column.color;
                    customRightColor = secondarySlice.column.color;
                } else {
                    drawSecondRange = false;
                }
            }
        }
    }
}
