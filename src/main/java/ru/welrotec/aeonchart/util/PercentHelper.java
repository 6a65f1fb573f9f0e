/*
 * Turns per-slice fractions into whole percentages that sum to 100. Call prepare, then
 * setFractionValue for each slice, then finish, then getPercentString. The whole shortfall goes to
 * the one slice that lost the largest fraction when truncated. Labels are cached in a static array
 * that all instances share.
 */
package ru.welrotec.aeonchart.util;

public class PercentHelper {
	private int percentSum;
	private float percentMaxError;
	private int percentMaxErrorIndex;
	private int[] percentValues;

	private static String[] labelsCache = new String[101];

	public void prepare(int sliceCount) {
		percentSum = 0;
		// Float.MIN_VALUE is the smallest positive float, so a slice with no fractional loss never
		// becomes the correction target; if every value is exact, the index stays -1.
		percentMaxError = Float.MIN_VALUE;
		percentMaxErrorIndex = -1;
		if (percentValues == null || percentValues.length != sliceCount) {
			percentValues = new int[sliceCount];
		}
	}

	public void setFractionValue(int sliceIndex, float value) {
		value *= 100;

		int percentValue = (int) value;
		float localError = value - percentValue;

		percentSum += percentValue;

		// Collect errors
		if (localError > percentMaxError) {
			percentMaxError = localError;
			percentMaxErrorIndex = sliceIndex;
		}

		percentValues[sliceIndex] = percentValue;
	}

	public void finish() {
		// For example, 0.333, 0.333 and 0.334 truncate to 33 each, which sums to 99, so the
		// remaining 1 goes to the slice with the largest dropped fraction.
		int remainingPercent = 100 - percentSum;
		if (remainingPercent != 0 && percentMaxErrorIndex != -1) {
			percentValues[percentMaxErrorIndex] += remainingPercent;
		}
	}

	public String getPercentString(int index) {
		int percent = percentValues[index];
		// Values are clamped to 0..100 so they index the 101-entry cache.
		if (percent > 100) percent = 100;
		if (percent < 0) percent = 0;
		String str = labelsCache[percent];

		// Generate the string and put to cache
		if (str == null) {
			str = percent + "%";
			labelsCache[percent] = str;
		}

		return str;
	}
}
