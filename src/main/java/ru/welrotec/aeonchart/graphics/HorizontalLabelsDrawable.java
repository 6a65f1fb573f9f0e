/*
 * Draws date labels under the chart at every seek-th data index, where seek is the smallest power
 * of two that puts labels more than requiredHorizontalLabelWidth pixels apart. updateLabels walks
 * the layer's index window from right to left and merges it with horizontalLabels, which is kept
 * in descending position order. It reuses matching labels, creates missing ones and marks the
 * others inactive. animate fades each label's alpha, and draw centres the text at the index's X
 * and returns labels that have faded out to a small pool. Nothing is drawn until updateLabels has
 * supplied a layer.
 */
package ru.welrotec.aeonchart.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import ru.welrotec.aeonchart.util.CustomDateFormat;

/**
 * Надпись по шкале X: месяцы или время для отображения данных.
 * На одном слое может быть несколько. Циклически скрываются и анимируются.
 */
public class HorizontalLabelsDrawable extends LabelsDrawable {

    /**
     * Holds at most 30 spare labels; recycleLabel drops any beyond that.
     */
    private ArrayList<HorizontalLabel> labelPool = new ArrayList<>();
    /**
     * Sorted by position in descending order; updateLabels inserts labels at its cursor to keep
     * that order.
     */
    private ArrayList<HorizontalLabel> horizontalLabels = new ArrayList<>();

    private CustomDateFormat dateFormat;
    private ChartLayer layer;

    /**
     * Minimum gap between labels, in pixels.
     */
    public int requiredHorizontalLabelWidth = 100;

    public HorizontalLabelsDrawable(CustomDateFormat dateFormat, float size) {
        super(size);
        this.dateFormat = dateFormat;
    }

    public void updateLabels(ChartLayer layer) {
        this.layer = layer;

        double scale = layer.getHorizontalScale();

        // считаем seek для пропусков о основной линейке шкалы
        int seek;
        // With scale 18: 1 gives 18, 2 gives 36, 4 gives 72 and 8 gives 144 > 100, so seek is 8.
        // If no step is wide enough, the loop exits with seek 2048.
        for (seek = 1; seek < 1025; seek *= 2) {
            if ((seek * scale) > requiredHorizontalLabelWidth) {
                break;
            }
        }

        long[] mainAxisValues = layer.chart.mainAxis.values;
        // Cursor into horizontalLabels; every entry before it has already been matched, hidden or
        // inserted for the indices visited so far.
        int lastShown = 0;
        for (int i = layer.indexTo; i >= layer.indexFrom; i--) {
            // Labels are chosen by absolute index, so they stay on the same points while
            // scrolling, and doubling seek keeps every other label.
            boolean visible = (i % seek == 0);
            int alpha = 255;

            // проходим по существующему массиву
            while (lastShown < horizontalLabels.size()) {
                HorizontalLabel label = horizontalLabels.get(lastShown);
                if (label.position == i) {
                    // такая позиция уже существует, поэтому обновляем параметры и ничего не делаем
                    label.active = visible;
                    lastShown++;
                    visible = false;
                    break;
                }

                // An unmatched label to the right of i lies outside the window or off the seek
                // grid, so it fades out.
                if (label.position > i) {
                    // отметка справа от позиции, переходим к следующей
                    label.active = false;
                    lastShown++;
                    continue;
                }

                // отметка слева от позиции: новая надпись проявляется, если перед ней уже есть надписи
                if (lastShown != 0) {
                    alpha = 0;
                }
                break;
            }

            // диаграма видно, а отображения нет, создаем новую надпись
            if (visible) {
                long value = mainAxisValues[i];
                HorizontalLabel newLabel = obtainLabel();
                newLabel.position = i;
                newLabel.alpha = alpha;
                newLabel.setValue(value, dateFormat, labelPaint);
                // Inserting at the cursor keeps the list in descending order.
                horizontalLabels.add(lastShown, newLabel);
                lastShown++;
            }
        }

        // скрываем надписи которые не попали в фильтр
        for (int n = lastShown; n < horizontalLabels.size(); n++) {
            horizontalLabels.get(n).active = false;
        }
    }

    @Override
    public boolean animate(float dt) {
        // анимация активности
        boolean needRefresh = false;
        for (int i = horizontalLabels.size() - 1; i >= 0; i--) {
            final HorizontalLabel label = horizontalLabels.get(i);
            if (label.update(dt)) {
                needRefresh = true;
            }
        }
        return needRefresh;
    }

    @Override
    public void draw(Canvas canvas) {
        if (layer == null) {
            return;
        }

        double pos = layer.positionFrom;
        double scale = layer.getHorizontalScale();

        Rect bounds = getBounds();

        float startX = bounds.left + layer.sidePadding;
        // Baseline that centres text of about 0.8 text-size height; bounds height 40 and text size
        // 20 give a baseline 12 px above the bottom.
        float startY = bounds.bottom - (bounds.height() - labelPaint.getTextSize() * .8f) * .5f;

        // рисуем лейблы. Надо обратить внимание что надписи стоят всегда по центру
        for (int i = horizontalLabels.size() - 1; i >= 0; i--) {
            HorizontalLabel label = horizontalLabels.get(i);
            // The backward loop lets remove(i) run without shifting entries still to be visited. A
            // label is recycled only once it is both invisible and inactive.
            if (label.alpha > 0) {
                float xOffset = (float) (startX + (label.position - pos) * scale);
                // Scales the per-label fade by the theme's own alpha.
                labelPaint.setAlpha((int)(label.alpha * originalLabelAlpha));
                canvas.drawText(label.primary.valueText, xOffset - label.primary.width * .5f, startY, labelPaint);
            } else if (!label.active) {
                recycleLabel(horizontalLabels.remove(i));
            }
        }
    }

    private void recycleLabel(HorizontalLabel label) {
        if (labelPool.size() < 30) {
            label.reset();
            labelPool.add(label);
        }
    }

    private HorizontalLabel obtainLabel() {
        if (labelPool.isEmpty()) {
            return new HorizontalLabel();
        } else {
            return labelPool.remove(labelPool.size() - 1);
        }
    }

    static class HorizontalLabel extends BaseLabel {
        int position;

        void setValue(long value, CustomDateFormat format, Paint paint) {
            // The width is remeasured only when the text actually changed.
            if (primary.setValue(value, format)) {
                primary.updateBounds(paint);
            }
        }
    }

}
