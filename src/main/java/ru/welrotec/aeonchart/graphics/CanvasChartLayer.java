/*
 * Renders a chart layer's slices onto a Canvas in one of three styles chosen by the chart type:
 * separate polylines for LINE, stacked filled bands for AREA, and stacked vertical bars for BAR.
 * Data indices indexFrom..indexTo map to x through the horizontal scale from positionFrom plus
 * sidePadding, and values map to y upward from viewportHeight through each slice's vertical scale.
 * AREA and BAR share a per-index accumulator that is reset, then raised slice by slice, so each
 * slice starts where the one before it ended. AREA paths are rebuilt only while needPrepare is set
 * and are reused otherwise, and nothing is drawn while activityTransition is zero.
 */
package ru.welrotec.aeonchart.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.Column;

public class CanvasChartLayer extends ChartLayer {

    /**
     * Scratch coordinate buffer for drawLines, grown on demand and reused across slices and
     * frames.
     */
    private float[] tempBuffer = null;

    /**
     * Stacked height so far at each index, in pixels; it is allocated only for BAR and AREA charts
     * and sized to the main axis.
     */
    private float[] accumulator = null;
    /**
     * Share of each index's total fraction held by partly hidden area slices, later turned into a
     * rescale factor.
     */
    private float[] hiddenFraction = null;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasChartLayer(Chart chart, List<Column> activeColumns, float lineWidth, int sidePadding) {
        super(chart, activeColumns, sidePadding);

        linePaint.setStrokeWidth(lineWidth);

        if (chart.chartType == Column.Type.BAR || chart.chartType == Column.Type.AREA) {
            accumulator = new float[chart.mainAxis.values.length];
            hiddenFraction = new float[accumulator.length];
        }
    }

    @Override
    protected Slice onCreateSlice(Column column, boolean active) {
        Slice slice;
        // Only AREA columns get a slice that owns a Path; drawArea casts every slice to AreaSlice,
        // so an AREA chart needs all of its columns to be AREA.
        if (column.type == Column.Type.AREA) {
            slice = new AreaSlice(column, active);
        }
        else {
            slice = super.onCreateSlice(column, active);
        }
        return slice;
    }

    public void draw(Canvas canvas) {
        if (activityTransition == 0f) {
            return;
        }

        switch (chart.chartType) {
            case LINE:
                drawLines(canvas);
                break;
            case AREA:
                drawArea(canvas);
                break;
            case BAR:
                drawBar(canvas);
                break;
        }
    }

    private void drawLines(Canvas canvas) {
        for (int i = 0, count = slices.size(); i < count; i++) {
            drawLinesColumn(canvas, slices.get(i));
        }
    }

    private void drawLinesColumn(Canvas canvas, Slice slice) {
        int count = (indexTo - indexFrom + 1);
        if (count < 2) {
            return;
        }
        long[] sliceValues = slice.column.values;

        // Each segment takes four floats (x0, y0, x1, y1): 10 visible points give 9 segments and
        // 36 floats.
        int linesLength = (count - 1) * 4;
        float[] lines = getFloatArrayBuffer(linesLength);

        double horizontalMultiplier = getHorizontalScale();
        double verticalMultiplier = slice.getVerticalScale();

        float initialX = sidePadding + (float)((indexFrom - positionFrom) * horizontalMultiplier);
        // Adding fromValue·scale here makes y = viewportHeight − (value − fromValue)·scale, so
        // fromValue sits on the bottom edge.
        float baseY = viewportHeight + (float)(slice.fromValue * verticalMultiplier);

        float previousX = 0;
        float previousY = 0;

        for (int i = 0; i < count; i++) {
            float x = (float)(initialX + i * horizontalMultiplier);
            float y = baseY - (float)(sliceValues[indexFrom + i] * verticalMultiplier);

            if (i > 0) {
                int offset = 4 * (i - 1);
                lines[offset] = previousX;
                lines[offset + 1] = previousY;
                lines[offset + 2] = x;
                lines[offset + 3] = y;
            }

            previousX = x;
            previousY = y;
        }

        linePaint.setColor(slice.column.color);
        // The slice's own fade is multiplied by the layer's fade: a slice at 0.5 in a fully shown
        // layer gets alpha 127.
        linePaint.setAlpha((int)(255 * slice.transition * activityTransition));
        canvas.drawLines(lines, 0, linesLength, linePaint);
    }

    private float[] getFloatArrayBuffer(int length) {
        // The buffer may be longer than requested, so callers pass an explicit length to drawLines
        // and stale tail entries are not drawn.
        if (tempBuffer == null || tempBuffer.length < length) {
            tempBuffer = new float[length];
        }
        return tempBuffer;
    }

    private void drawArea(Canvas canvas) {
        if (needPrepare) {
            // Only the visible range is cleared, because the paths read and write only these
            // indices.
            for (int i = indexFrom; i <= indexTo; i++) {
                accumulator[i] = 0;
                hiddenFraction[i] = 0f;
            }

            int firstVisibleColumn = -1;
            int lastVisibleColumn = slices.size() - 1;
            for (int i = 0, count = slices.size(); i < count; i++) {
                AreaSlice slice = (AreaSlice)slices.get(i);
                if (slice.transition > 0 && firstVisibleColumn == -1)
                    firstVisibleColumn = i;
                // A slice that is fading or hidden adds the hidden part of its fraction, weighted
                // by how far it has faded.
                if (slice.transition < 1) {
                    float rest = (1 - slice.transition);
                    for (int k = indexFrom; k <= indexTo; k++) {
                        hiddenFraction[k] += rest * slice.column.fractionValues[k];
                    }
                }
            }

            for (int i = indexFrom; i <= indexTo; i++) {
                // A hidden share h becomes the factor 1/(1 − h), so the visible slices stretch to
                // fill the column: if a slice holding 0.25 is fully hidden, the rest scale by
                // 1/0.75 ≈ 1.33 and still stack to full height. Zero maps to 1, which leaves the
                // slices unscaled.
                if (hiddenFraction[i] == 0f)
                    hiddenFraction[i] = 1f;
                else
                    hiddenFraction[i] = 1f / (1f - hiddenFraction[i]);
            }

            // With no visible slice the loop below still runs, but it builds nothing, because it
            // only calls updatePath when transition > 0.
            if (firstVisibleColumn == -1)
                firstVisibleColumn = 0;

            for (int i = slices.size() - 1; i >= 0; i--) {
                if (slices.get(i).transition > 0) {
                    lastVisibleColumn = i;
                    break;
                }
            }

            // Slices stack in list order from the bottom; first and last tell updatePath which
            // bands may skip points along the bottom and top edges.
            for (int i = firstVisibleColumn; i <= lastVisibleColumn; i++) {
                AreaSlice slice = (AreaSlice)slices.get(i);
                if (slice.transition > 0)
                    slice.updatePath(i == firstVisibleColumn, i == lastVisibleColumn, accumulator, hiddenFraction);
            }

            needPrepare = false;
        }

        for (int i = 0, count = slices.size(); i < count; i++) {
            AreaSlice slice = (AreaSlice)slices.get(i);
            if (slice.transition > 0) {
                linePaint.setColor(slice.column.color);
                // For areas a slice's fade is already built into its band height, so only the
                // layer alpha is applied.
                linePaint.setAlpha((int)(255 * activityTransition));
                canvas.drawPath(slice.path, linePaint);
            }
        }
    }

    /**
     * Band for one column in a stacked area chart, built as a closed path between the top of the
     * slices below it and its own top.
     */
    class AreaSlice extends Slice {

        Path path = new Path();

        public AreaSlice(Column column, boolean active) {
            super(column, active);
        }

        void updatePath(boolean first, boolean last, float[] accumulator, float[] hiddenFraction) {
            double horizontalMultiplier = getHorizontalScale();
            double verticalMultiplier = getVerticalScale();

            path.rewind();

            float initialX = sidePadding + (float)((indexFrom - positionFrom) * horizontalMultiplier);
            float baseY = viewportHeight + (float)(verticalMultiplier * fromValue);

            // Drop trailing points that lie beyond the right edge of the viewport
            int visibleCount = (indexTo - indexFrom + 1);
            // The last point is dropped while the point before it is already past the right edge,
            // so one point beyond the edge is kept to carry the band to it.
            while (visibleCount > 1 && (float)(initialX + (visibleCount - 2) * horizontalMultiplier) >= viewportWidth) {
                visibleCount--;
            }

            for (int index = 0; index < visibleCount; index++) {
                int sliceIndex = indexFrom + index;
                // Height is the slice's fraction rescaled by the hidden-share factor and
                // multiplied by its transition, so a fading slice shrinks toward zero while the
                // others grow.
                float height = viewportHeight * (column.fractionValues[sliceIndex] * hiddenFraction[sliceIndex]) * transition;

                float x = (float)(initialX + index * horizontalMultiplier);
                // y is this band's lower edge, the top of the bands below; the accumulator then
                // rises for the next slice.
                float y = baseY - accumulator[sliceIndex];
                accumulator[sliceIndex] += height;

                if (index == 0) {
                    path.moveTo(x, y);
                }
                else {
                    // The forward pass traces the lower edge, which is flat at baseY for the
                    // bottom slice, so only its end points are added; the +1 pushes the edge one
                    // pixel down into the band below.
                    if (!first || index == visibleCount - 1) {
                        path.lineTo(x, y + 1);
                    }
                }
            }
            int lastIndex = visibleCount - 1;
            // The backward pass traces the upper edge from right to left, using the accumulator
            // already raised by this slice.
            for (int i = lastIndex; i >= 0; i--) {
                float y;

                // The top slice runs along y = −2, just above the view, so the stack always
                // reaches the top edge; after the last point, i jumps to 0 because a flat edge
                // needs no middle points.
                if (last) {
                    y = -2;
                    if (i != lastIndex)
                        i = 0;
                }
                else {
                    y = baseY - accumulator[indexFrom + i];
                }
                float x = (float)(initialX + i * horizontalMultiplier);
                path.lineTo(x, y);
            }

            // Closing returns to the first point at the lower-left corner.
            path.close();
        }
    }

    private void drawBar(Canvas canvas) {
        // Cleared on every frame because bars are not cached the way area paths are.
        for (int i = indexFrom; i <= indexTo; i++) {
            accumulator[i] = 0;
        }
        for (int i = 0, count = slices.size(); i < count; i++) {
            Slice slice = slices.get(i);
            if (slice.transition > 0)
                drawBarSlice(canvas, slice, accumulator);
        }
    }

    private void drawBarSlice(Canvas canvas, Slice slice, float[] accumulator) {
        int count = (indexTo - indexFrom + 1);
        if (count < 2) {
            return;
        }
        long[] sliceValues = slice.column.values;

        int linesLength = count * 4;
        float[] lines = getFloatArrayBuffer(linesLength);

        double horizontalMultiplier = getHorizontalScale();
        double verticalMultiplier = slice.getVerticalScale();

        float initialX = sidePadding + (float)((indexFrom - positionFrom) * horizontalMultiplier);
        float baseY = viewportHeight + (float)(slice.fromValue * verticalMultiplier);

        for (int index = 0; index < count; index++) {
            int sliceIndex = indexFrom + index;
            long value = sliceValues[sliceIndex];
            float height;
            // After truncation a positive value still gets at least 1 px, while zero and negative
            // values get none: with scale 0.01, value 50 and transition 1, the height 0.5
            // truncates to 0 and is raised to 1.
            if (value > 0) {
                height = (int)(slice.transition * verticalMultiplier * value);
                if (height == 0)
                    height = 1;
            }
            else {
                height = 0;
            }
            // Bars stack, so each one starts at the top of the bars already drawn at the same
            // index.
            float y = baseY - accumulator[sliceIndex];
            float x = (float)(initialX + index * horizontalMultiplier);
            accumulator[sliceIndex] += height;
            
            int offset = 4 * index;
            lines[offset] = x;
            lines[offset + 1] = y;
            lines[offset + 2] = x;
            lines[offset + 3] = y - height;
        }

        linePaint.setColor(slice.column.color);
        linePaint.setAlpha((int)(255 * activityTransition));
        // A stroke one point-spacing wide plus a pixel makes neighboring bars meet without gaps.
        linePaint.setStrokeWidth((float)horizontalMultiplier + 1);
        canvas.drawLines(lines, 0, linesLength, linePaint);
    }
}
