/*
 * Formats epoch milliseconds as day-and-month labels or as zero-padded HH:MM times. Month and
 * week-day names come from string-array resources, and the supplied Calendar decides how the
 * fields are computed. The constructor fixes the mode: in time mode no name arrays are loaded and
 * format delegates to formatTime. Every method sets the shared Calendar's time before reading its
 * fields, so one instance must not be used from several threads at once.
 */
package ru.welrotec.aeonchart.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;

import ru.welrotec.aeonchart.R;

public final class CustomDateFormat {

	private String[] months;
	private String[] weekDays;
	private Calendar calendar;
	private boolean withYear;
	private boolean timeMode;

	public CustomDateFormat(Context context, Calendar calendar, boolean withWeekDay,
	                        boolean withYear) {
		// Defaults to date mode with short month names.
		this(context, calendar, withWeekDay, withYear, false, true);
	}

	@SuppressWarnings("all")
	public CustomDateFormat(Context context, Calendar calendar, boolean withWeekDay, boolean withYear, boolean timeFormat, boolean shortMonthFormat) {
		Resources resources = context.getResources();
		int monthResId;

		this.calendar = calendar;
		this.timeMode = timeFormat;

		// In time mode, months and weekDays stay null, so formatSpecial must only be called on
		// date-mode instances because it reads months without checking.
		if (!timeFormat) {
			monthResId = shortMonthFormat ? R.array.months_short : R.array.months_full;
			months = resources.getStringArray(monthResId);
			weekDays = withWeekDay ? resources.getStringArray(R.array.week_day_short) : null;
		}

		this.withYear = withYear;
	}

	@SuppressWarnings("unused")
	public String format(long time) {
		StringBuilder sb = new StringBuilder();
		format(time, sb);
		return sb.toString();
	}

	/**
	 * Appends a date like "Wed, 25 Sep" or "25 Sep 2015" depending on the week day and year settings,
	 * or a time like "12:01" in time mode.
	 */
	public void format(long time, StringBuilder sb) {

		if (timeMode) {
			formatTime(time, sb);
		} else {

			int dayOfMonth;
			int month;
			int year;

			calendar.setTimeInMillis(time);
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);

			if (weekDays != null) {
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes an array that
				// starts with Sunday; for example, Wednesday (4) gives index 3.
				int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				sb.append(weekDays[weekDay]);
				sb.append(',');
				sb.append(' ');
			}
			sb.append(dayOfMonth);
			sb.append(' ');
			// Calendar.MONTH is zero-based, so January reads months[0].
			sb.append(months[month]);

			if (withYear) {
				sb.append(' ');
				sb.append(year);
			}
		}
	}

	/**
	 * Appends a time like "12:01".
	 */
	public void formatTime(long time, StringBuilder sb) {
		int hours, minutes;

		calendar.setTimeInMillis(time);
		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minutes = calendar.get(Calendar.MINUTE);

		// Single-digit hours and minutes are padded with a leading zero; 9:05 becomes "09:05".
		if (hours < 10) {
			sb.append('0');
		}
		sb.append(hours);
		sb.append(':');
		if (minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes);
	}

	/**
	 * @param time
	 * @return Format string like 12:01.
	 */
	public String formatTime(long time) {
		StringBuilder sb = new StringBuilder();
		formatTime(time, sb);
		return sb.toString();
	}

	/**
	 * Follows the date branch of format, but the per-call flags choose whether the week day and
	 * year appear; the week day still needs weekDays to have been loaded by the constructor.
	 */
	public void formatSpecial(long time, boolean forceWeekDay, boolean forceYear, StringBuilder sb) {
		calendar.setTimeInMillis(time);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		if (weekDays != null && forceWeekDay) {
			int calendarWeekDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			sb.append(weekDays[calendarWeekDayIndex]);
			sb.append(',');
			sb.append(' ');
		}
		sb.append(day);
		sb.append(' ');
		sb.append(months[month]);
		if (forceYear) {
			sb.append(' ');
			sb.append(year);
		}
	}

}
