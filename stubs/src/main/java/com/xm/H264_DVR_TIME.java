// Stand-in for the device maker's SDK type com.xm.H264_DVR_TIME: a date and time of day as the
// recorder counts it (record search ranges and file times).
package com.xm;

import java.io.Serializable;

public class H264_DVR_TIME implements Serializable {
	private static final long serialVersionUID = 1L;

	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;

	public H264_DVR_TIME() {
	}

	public H264_DVR_TIME(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/** Seconds since 1970-01-01 00:00:00 (UTC, no time zone applied); hour 24 is the next day's 0:00. */
	public long toSeconds() {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, 0, 0, 0);
		return c.getTimeInMillis() / 1000 + hour * 3600L + minute * 60L + second;
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	}
}
