/*
 * Static helpers: a blank-string check, and a test of whether a timestamp falls within the last
 * given number of hours.
 */
package com.calvevio.util;

import java.util.Date;

public class TimeStringUtil {
	private final static long HOUR_IN_MILLIS = 1000 * 60 * 60;

	/**
	 * True only for a non-null string that still has characters after trim.
	 */
	public static boolean isNotNullNotEmptyNotWhiteSpace(String string) {
		boolean result = string != null && string.length() > 0;
		if (result) {
			result = string.trim().length() > 0;
		}
		return result;
	}
	
	public static boolean shouldProcessTimeStamp(long lastUpdate, long timeLimitInHours) {
		return shouldProcessTimeStamp(new Date(), lastUpdate, timeLimitInHours);
	}

	public static boolean shouldProcessTimeStamp(Date currentDate,
			long lastUpdate, long timeLimitInHours) {
		// With a limit of 2 hours and now at 10,000,000 ms, the cutoff is 2,800,000, so 3,000,000
		// is accepted and exactly 2,800,000 is not.
		long timeStampTolerance = currentDate.getTime()
				- (HOUR_IN_MILLIS * timeLimitInHours);
		if (lastUpdate > timeStampTolerance) {
			return true;
		}
		return false;
	}
}
