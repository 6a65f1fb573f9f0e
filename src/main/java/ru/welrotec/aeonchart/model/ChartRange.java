package ru.welrotec.aeonchart.model;

/**
 * Visible part of a chart: start and end as fractions (0..1) of its whole time range.
 */
public class ChartRange {
    private double start;
    private double end;

    public ChartRange(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public double getSpread() {
        return end - start;
    }

    public double getCenter() {
        return (start + end) / 2.0;
    }

    public void setRange(float start, float end) {
        this.start = start;
        this.end = end;
    }
}
