package ru.welrotec.aeonchart.model;

/**
 * Holds one data series or the X axis parsed from JSON: its id, raw values, display name, color
 * and type, plus each value's share of a per-position total for stacked or percentage charts.
 * parseType maps the JSON type strings to Type and throws on any other string.
 */
public class Column {
    private static final String TYPE_AREA = "area";
    private static final String TYPE_BAR = "bar";
    private static final String TYPE_LINE = "line";
    private static final String TYPE_MAIN_AXIS = "x";

    public String name;

    public int color;

    public Type type;

    public final String id;
    public final long[] values;

    public float[] fractionValues;

    public Column(String id, long[] values) {
        this.id = id;
        this.values = values;
    }

    public void updateFractionValues(long[] summedValues) {
        if (fractionValues == null) {
            // Allocated on the first call; later calls reuse the array, so each call must pass
            // sums of the same length.
            fractionValues = new float[summedValues.length];
        }
        for (int i = 0, valuesLength = fractionValues.length; i < valuesLength; i++) {
            // Divides in double, so a zero sum gives NaN or infinity instead of throwing; a value
            // of 3 with a sum of 4 gives 0.75.
            fractionValues[i] = (float) (values[i] / (double) summedValues[i]);
        }
    }

    public static Type parseType(String type) {
        if (TYPE_MAIN_AXIS.equals(type)) {
            return Type.MAIN_AXIS;
        } else if (TYPE_LINE.equals(type)) {
            return Type.LINE;
        } else if (TYPE_AREA.equals(type)) {
            return Type.AREA;
        } else if (TYPE_BAR.equals(type)) {
            return Type.BAR;
        } else {
            throw new IllegalArgumentException("Unknown column type " + type);
        }
    }

    public enum Type {
        MAIN_AXIS, LINE, AREA, BAR
    }
}
