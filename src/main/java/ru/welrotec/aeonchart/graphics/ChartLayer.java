/*
 * Maps a chart's time window onto data indices and screen X, and keeps one animated Slice per data
 * column whose visibility and vertical range change smoothly over time. Callers set the viewport
 * size and a time range. setTimeRange turns the times into fractional positions on the mainAxis
 * index scale and into a padded, clamped index window. calcMinMaxValues scans that window for Y
 * bounds, which are handed to each Slice through setTargetVerticalPosition, and animate advances
 * the layer and slice transitions each frame. Every change that moves coordinates sets the shared
 * needPrepare flag.
 */
package ru.welrotec.aeonchart.graphics;

import java.util.ArrayList;
import java.util.List;

import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.Column;

/**
 * Класс-холдер данных для отображения списка линий.
 *
 * Основная часть - это позиция в массиве данных mainAxis, все остальное производное.
 *
 * Здесь же производятся вычисления для Y-координат линий, которые вносятся в локальный массив,
 * чтобы потом сделать анимацию.
 *
 */
public class ChartLayer {

    public final Chart chart;

    /** входят в необходимый диапазон */
    public int indexFrom, indexTo;

    /** последний индекс в массиве данных mainAxis */
    private final int maxPosition;

    /**
     * Fractional mainAxis indices of the window edges, set by setTimeRange; with 101 points
     * (maxPosition 100) and a window over the middle half of the time span they are 25.0 and 75.0.
     */
    public double positionFrom, positionTo;

    /** минимальное и максимальное время и его диапазон*/
    public long minTime, maxTime, timeRange;

    /** Флаг активации, и прогресс активации */
    public boolean active = true;
    /**
     * Moves toward 1 or 0 at 4 per unit of dt, so a full fade takes 0.25 units of dt.
     */
    public float activityTransition = 0f;

    /**
     * A width of 0 means not yet measured; getHorizontalScale then returns 1.
     */
    public int viewportWidth = 0, viewportHeight = 0;

    /** отступ от краев отображения (помимо нужных данных отображаем чуть левее и чуть правее) */
    public int sidePadding;

    /**
     * One slice per chart.dataColumns entry, in the same order.
     */
    public final List<Slice> slices;

    /** нужно ли выполнить пересчет координат линий */
    public boolean needPrepare = true;

    public ChartLayer(Chart chart, List<Column> activeColumns, int sidePadding) {
        this.chart = chart;
        this.sidePadding = sidePadding;

        // Treats the first and last mainAxis values as the time bounds, so the axis must be
        // ascending and non-empty.
        minTime = chart.mainAxis.values[0];
        maxTime = chart.mainAxis.values[chart.mainAxis.values.length - 1];
        timeRange = maxTime - minTime;
        if (chart.sumValues != null) {
            // Only allocated when the chart has sumValues; the stacked branch of calcMinMaxValues
            // writes into it.
            tempSumValues = new long[chart.sumValues.length];
        }

        maxPosition = chart.mainAxis.values.length - 1;

        List<Column> cols = chart.dataColumns;
        slices = new ArrayList<>(cols.size());
        for (int i = 0, l = cols.size(); i < l; i++) {
            Column col = cols.get(i);
            // A slice starts active when its column is in activeColumns, which also sets its
            // initial transition to 1.
            Slice slice = onCreateSlice(col, activeColumns.contains(col));
            slices.add(slice);
        }
    }

    /**
     * Pixels per index step across the drawable width minus both paddings; with width 1000,
     * padding 50 and positions 25..75 this is 900 / 50 = 18.
     */
    public double getHorizontalScale() {
        if (viewportWidth == 0) {
            return 1d;
        }
        return (viewportWidth - 2 * sidePadding) / (positionTo - positionFrom);
    }

    protected Slice onCreateSlice(Column col, boolean active) {
        return new Slice(col, active);
    }

    public void setViewportSize(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        needPrepare = true;
    }

    /**
     * Fraction of the full time span, 0 at minTime and 1 at maxTime; times outside the span give
     * values below 0 or above 1.
     */
    public double getTimeRangeValue(double time) {
        return (time - minTime) / timeRange;
    }

    public void setTimeRange(double timeFrom, double timeTo) {
        double rFrom = getTimeRangeValue(timeFrom);
        double rTo = getTimeRangeValue(timeTo);


        positionFrom = maxPosition * rFrom;
        positionTo = maxPosition * rTo;

        // scale позиции относительно ширины и гарантируем наличие отступа
        double scale = getHorizontalScale();
        // Extra indices so points under the side padding are still included, plus 2 more; with
        // padding 50 and scale 18 this is 2 + 2 = 4, so positions 25..75 give indices 21..79
        // before clamping.
        int gap = 2 + (int) (sidePadding / scale);

        indexFrom = (int) Math.round(positionFrom) - gap;
        indexTo = (int) Math.round(positionTo) + gap;

        if (indexFrom < 0) {
            indexFrom = 0;
        }
        if (indexTo > maxPosition) {
            indexTo = maxPosition;
        }

        needPrepare = true;
    }

    /**
     * Rounds both times to the nearest index and then applies the same scan as calcMinMaxValues.
     */
    public void calcMinMaxValuesFromTime(double timeFrom, double timeTo, long[] minMax) {
        double rFrom = getTimeRangeValue(timeFrom);
        double rTo = getTimeRangeValue(timeTo);

        int posFrom = (int) Math.round(maxPosition * rFrom);
        int posTo = (int) Math.round(maxPosition * rTo);
        calcMinMaxValues(posFrom, posTo, minMax);
    }

    /**
     * Scratch buffer reused across calls; within a call only entries from..to are written and
     * read.
     */
    private long[] tempSumValues;

    /**
     * Определяем максимумы и минимумы в целом.
     */
    public void calcMinMaxValues(int from, int to, long[] minMax) {
        if (from < 0) {
            from = 0;
        }

        if (to > maxPosition) {
            to = maxPosition;
        }


        if (chart.chartType == Column.Type.AREA) {
            // Area charts get a fixed 0..100 range that overwrites minMax, whatever the data.
            minMax[0] = 0L;
            minMax[1] = 100L;
            return;
        }

        if (chart.stacked) {
            // учитываем включение/отключение слайсов в суммах
            long[] source = chart.sumValues;
            for (int i = from; i <= to; i++) {
                // The stacked path needs tempSumValues, so the chart must provide sumValues.
                tempSumValues[i] = source[i];
            }

            int slicesCount = slices.size();
            for (int i = 0; i < slicesCount; i++) {
                Slice slice = slices.get(i);

                if (!slice.active) {
                    // уменьшаем на значения где скрыт слот
                    for (int j = from; j <= to; j++) {
                        tempSumValues[j] -= slice.column.values[j];
                    }
                }
            }

            // Starts at 0, so if every sum is negative the maximum stays 0; e.g. sums [10, 20]
            // minus a hidden slice [3, 15] give [7, 5] and largest 7.
            long largest = 0L;
            for (int i = from; i <= to; i++) {
                long value = tempSumValues[i];
                if (largest < value) {
                    largest = value;
                }
            }

            minMax[0] = 0L;
            // The lower bound is forced to 0, while the upper bound only grows if the visible sum
            // exceeds the value already in minMax[1].
            if (largest > minMax[1]) {
                minMax[1] = largest;
            }
        } else {
            for (int i = 0, l = slices.size(); i < l; i++) {
                Slice slice = slices.get(i);
                if (slice.active) {
                    // Inactive slices are skipped, so hidden lines do not affect the bounds.
                    slice.calculateMinMaxValue(from, to, minMax);
                }
            }
        }
    }

    /**
     * Returns true while any layer or slice transition is still running. The step that clamps the
     * layer fade to its end reports false for the layer.
     */
    public boolean animate(float dt) {
        boolean animationNeeded = false;

        // анимация активности слоя
        if (active && activityTransition < 1f) {
            activityTransition += dt * 4f;
            if (activityTransition > 1.f) {
                activityTransition = 1f;
            } else {
                animationNeeded = true;
            }
        }

        if (!active && activityTransition > 0f) {
            activityTransition -= dt * 4f;
            if (activityTransition < 0f) {
                activityTransition = 0f;
            } else {
                animationNeeded = true;
            }
        }

        // слоты
        for (int i = 0, l = slices.size(); i < l; i++) {
            Slice slice = slices.get(i);
            // The |= runs every slice's animate, even after one has already reported true.
            animationNeeded |= slice.animate(dt);
        }

        return animationNeeded;
    }

    /**
     * Only flips the active flags, leaving the fade itself to animate; returns true if any slice
     * changed.
     */
    public boolean setActiveColumns(List<Column> activeColumns) {
        boolean needUpdate = false;
        for (int i = 0, l = slices.size(); i < l; i++) {
            Slice slice = slices.get(i);
            boolean active = activeColumns.contains(slice.column);
            if (active != slice.isActive()) {
                slice.active = active;
                needUpdate = true;
            }
        }
        return needUpdate;
    }


    /**
     * Получить позицию данных исходя из координаты по X
     */
    public int getHorizontalPosition(float x) {
        double scale = getHorizontalScale();
        // Inverse of getAbsoluteHorizontalPosition: with padding 50, scale 18 and positionFrom 25,
        // x = 68 gives 25 + 18 / 18 = 26, clamped to 0..maxPosition.
        int position = (int) Math.round(positionFrom + ((double) x - sidePadding) / scale);

        if (position < 0) {
            return 0;
        } else if (position > maxPosition) {
            return maxPosition;
        }

        return position;
    }

    /**
     * Возвращает экранную горизонтальную позицию элемента
     * @param pos индекс субпозиции
     * @return абсолютная горизонт. позиция = координата + отступ
     */
    public float getAbsoluteHorizontalPosition(int pos) {
        // With padding 50, positionFrom 25 and scale 18, index 26 maps to 50 + 1 * 18 = 68.
        return (float) (sidePadding + (pos - positionFrom) * getHorizontalScale());
    }

    /**
     * Tallest pixel height above each slice's fromValue at this index, taken over all slices
     * whether active or not; the result is never below 0 and pos is not clamped.
     */
    public float getMaxPositionHeight(int pos) {
        float maxY = 0f;
        for (int i = 0, l = slices.size(); i < l; i++) {
            Slice slice = slices.get(i);
            double scale = slice.getVerticalScale();
            double value = slice.column.values[pos];
            double fromValue = slice.fromValue;
            float y = (float) (scale * (value - fromValue));
            if (y > maxY) {
                maxY = y;
            }
        }
        return maxY;
    }

    /**
     * Это одна из линий на графике. Поддерживает анимацию.
     */
    public class Slice {
        public final Column column;

        /** визуальный "прогресс отображения" */
        float transition;
        /**
         * Target state; transition follows it over time in animateState.
         */
        boolean active;

        /**
         * The target values are where the range animates to, the base values are where the current
         * animation started, and fromValue and toValue are the values in use now.
         */
        public double targetFromValue, targetToValue;
        private double baseFromValue, baseToValue;
        public double fromValue = 0d, toValue = 0d;

        /** Если изменился range отображения, то происходит перерасчет минимальных и максимальных координат */
        private float scaleTransition = 1f;
        /**
         * Set to 4 when an animation starts, so a full rescale takes 0.25 units of dt.
         */
        private float scaleTransitionSpeed;


        /** минимальное и максимальное значение в текущем диапазоне */
        public long minValue = Long.MAX_VALUE, maxValue = Long.MIN_VALUE;

        public Slice(Column column, boolean active) {
            this.column = column;
            this.active = active;
            this.transition = active ? 1f : 0f;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Pixels per value unit; viewportHeight 400 with a range of 0..200 gives 2, and an empty
         * range gives 1.
         */
        public double getVerticalScale() {
            double diff = toValue - fromValue;
            if (diff != 0) {
                return viewportHeight / (toValue - fromValue);
            } else {
                return 1d;
            }
        }

        /**
         * Высчитывает максимальные и минимальные значения внутри слайса (длинна столбца это на оси Y)
         */
        public void calculateMinMaxValue(int from, int to, long[] minMax) {
            final long[] values = column.values;
            minValue = Long.MAX_VALUE;
            maxValue = 0L;

            for (int i = from; i <= to; i++) {
                long value = values[i];
                if (value < minValue) {
                    minValue = value;
                }

                if (value > maxValue) {
                    maxValue = value;
                }
            }

            if (column.type != Column.Type.LINE) {
                // Non-line columns always start their range at zero.
                minValue = 0L;
            }

            if (minValue < minMax[0]) {
                minMax[0] = minValue;
            }

            if (maxValue > minMax[1]) {
                minMax[1] = maxValue;
            }
        }

        // для анимации значений
        public void setTargetVerticalPosition(double fromValue, double toValue, boolean animation) {
            // The base is taken from the current values, even mid-animation, so retargeting
            // continues from what is on screen without a jump.
            this.baseFromValue = this.fromValue;
            this.baseToValue = this.toValue;

            if (animation) {
                this.targetFromValue = fromValue;
                this.targetToValue = toValue;
                scaleTransition = 0f;
                scaleTransitionSpeed = 4f;
            } else {
                this.fromValue = fromValue;
                this.toValue = toValue;
                this.targetFromValue = fromValue;
                this.targetToValue = toValue;
                scaleTransition = 1f;
            }

            // Sets the outer layer's flag, because any vertical change moves that slice's line.
            needPrepare = true;
        }

        public boolean animate(float dt) {
            boolean animationNeeded = false;
            // Both steps run on every call; || would skip the scale step whenever the state step
            // was still moving.
            animationNeeded |= animateState(dt);
            animationNeeded |= animateScale(dt);
            return animationNeeded;
        }

        protected boolean animateState(float dt) {
            // Idle only when the transition sits exactly at the end that matches the active flag.
            if ((active && transition == 1f)  || (!active && transition == 0f)) {
                return false;
            }

            if (active) {
                transition += dt * 4f;
            } else {
                transition -= dt * 4f;
            }

            if (transition > 1f) {
                transition = 1f;
            }
            if (transition < 0f) {
                transition = 0f;
            }

            needPrepare = true;
            return true;
        }

        protected boolean animateScale(float dt) {
            if (scaleTransition == 1f) {
                return false;
            }

            scaleTransition += scaleTransitionSpeed * dt;
            if (scaleTransition > 1f) {
                scaleTransition = 1f;
            }

            // With base 0..100, target 0..200 and scaleTransition 0.5, the range becomes 0..150.
            fromValue = lerp(baseFromValue, targetFromValue, scaleTransition);
            toValue = lerp(baseToValue, targetToValue, scaleTransition);

            needPrepare = true;
            return true;
        }

        protected double lerp(double v1, double v2, double t) {
            return v1 * (1.d - t) + v2 * t;
        }
    }
}
