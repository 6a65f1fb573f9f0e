/*
 * Reads chart definitions from a JSON asset into Chart objects through one streaming JsonReader,
 * which the constructor opens and close releases. parseChartArray walks a top-level array and
 * calls parseChart for each element. parseChart collects the columns and the id-keyed type, name
 * and color maps, and only applies the maps to the columns after the object ends, so key order in
 * the JSON does not matter. Each column is an array whose first element is its id and whose other
 * elements are long values. Every call consumes tokens from the shared reader, so calls must
 * follow the structure of the JSON.
 */
package ru.welrotec.aeonchart.model.json;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import ru.welrotec.aeonchart.model.Chart;
import ru.welrotec.aeonchart.model.Column;

public class ChartParser implements Closeable {
	private JsonReader reader;

	/**
	 * The asset stream is decoded as UTF-8 and is owned by the reader from here on, so closing the
	 * parser also closes the stream.
	 */
	public ChartParser(String fileName, AssetManager assets) throws IOException {
		InputStream inputStream = assets.open(fileName);
		reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

	public ArrayList<Chart> parseChartArray() throws IOException {
		reader.beginArray();
		ArrayList<Chart> charts = new ArrayList<>();
		while (reader.hasNext()) {
			charts.add(parseChart());
		}
		reader.endArray();
		return charts;
	}

	public Chart parseChart() throws IOException {
		reader.beginObject();
		ArrayList<Column> columns = null;
		HashMap<String, String> types = null;
		HashMap<String, String> names = null;
		HashMap<String, String> colors = null;
		boolean percentage = false;
		boolean stacked = false;
		boolean yScaled = false;
		while (reader.hasNext()) {
			// Keys not listed below are passed to skipValue, which consumes a whole nested value
			// so the reader stays in step with the JSON.
			switch (reader.nextName()) {
				case "columns":
					columns = parseColumns();
					break;
				case "types":
					types = parseStringMap();
					break;
				case "names":
					names = parseStringMap();
					break;
				case "colors":
					colors = parseStringMap();
					break;
				case "percentage":
					percentage = reader.nextBoolean();
					break;
				case "stacked":
					stacked = reader.nextBoolean();
					break;
				case "y_scaled":
					yScaled = reader.nextBoolean();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		// Attributes are applied here rather than while reading, because "columns" may appear
		// after the maps; without a "columns" key the Chart gets null columns.
		if (columns != null) {
			for (Column c : columns) {
				// A column whose id is missing from a map gets a null type or name, while its
				// color is left unchanged; Color.parseColor throws IllegalArgumentException on an
				// unrecognised color string.
				c.type = types != null ? Column.parseType(types.get(c.id)) : null;
				c.name = names != null ? names.get(c.id) : null;
				String color = colors != null ? colors.get(c.id) : null;
				if (color != null) {
					c.color = Color.parseColor(color);
				}
			}
		}
		return new Chart(columns, percentage, stacked, yScaled);
	}

	private HashMap<String, String> parseStringMap() throws IOException {
		HashMap<String, String> map = new HashMap<>();
		reader.beginObject();
		while (reader.hasNext()) {
			// A duplicate key overwrites the earlier value.
			map.put(reader.nextName(), reader.nextString());
		}
		reader.endObject();
		return map;
	}

	private ArrayList<Column> parseColumns() throws IOException {
		ArrayList<Column> columns = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			columns.add(parseColumn());
		}
		reader.endArray();
		return columns;
	}

	private Column parseColumn() throws IOException {
		// The buffer doubles whenever it fills; for example, 1500 values grow it from 1024 to
		// 2048, and it is then trimmed back to 1500.
		final int initSize = 1024;
		long[] points = new long[initSize];
		int entryCount = 0;
		reader.beginArray();
		String name = null;
		while (reader.hasNext()) {
			// The first element is read as the column id and every later element as a long.
			if (name == null) {
				name = reader.nextString();
			} else {
				if (entryCount == points.length) {
					points = Arrays.copyOf(points, entryCount * 2);
				}
				points[entryCount] = reader.nextLong();
				entryCount++;
			}
		}
		reader.endArray();

		// The array is trimmed to its exact length; an empty column array gives a null name and a
		// zero-length array.
		if (entryCount != points.length) {
			points = Arrays.copyOf(points, entryCount);
		}

		return new Column(name, points);
	}
}
