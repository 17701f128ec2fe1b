/*
 * Formats millisecond durations as hours and minutes or as h:mm:ss; whole hours are truncated and
 * the last unit is rounded to the nearest.
 */
package com.beltabex.bookplayer.util;

public class TimeFormatter
{
	public static String formatHoursMinutes(float milliseconds)
	{
		return formatDuration(milliseconds, false, "%dh %dm");
	}

	public static String formatClock(float milliseconds)
	{
		return formatDuration(milliseconds, true, "%d:%02d:%02d");
	}

	public static String formatDuration(float milliseconds, boolean showSeconds, String formatString)
	{
		int dur_h = (int) (milliseconds/1000/3600);
		String ret;

		if (!showSeconds)
		{
			// Example: 5430000 ms gives 1 h, and 30.5 + 0.5 = 31 min, so "1h 31m".
			int dur_m = (int) ((milliseconds - dur_h*3600000f) / 60000f + 0.5f);
			ret = String.format(formatString, dur_h, dur_m);
		}
		else
		{
			int dur_min = (int) ((milliseconds - dur_h*3600000f) / 60000f);
			int dur_s = (int) ((milliseconds - dur_h*3600000f - dur_min*60000f)/1000f + 0.5f);
			ret = String.format(formatString, dur_h, dur_min, dur_s);
		}

		return ret;
	}
}
