// Stand-in for jfuzzydate's FuzzyDateFormatter: words for the time since a date, English or Korean.
package net.sf.jfuzzydate;

import java.util.Date;
import java.util.Locale;

public class FuzzyDateFormatter {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	/**
	 * Counts are rounded down to the largest whole unit; under a minute, and dates in the future,
	 * read as "just now". Korean for the ko language, English otherwise.
	 */
	public String formatDistance(Date date, Locale locale) {
		long distance = System.currentTimeMillis() - date.getTime();
		boolean korean = "ko".equals(locale.getLanguage());
		if (distance < MINUTE) {
			return korean ? "방금 전" : "just now";
		}
		if (distance < HOUR) {
			return words(distance / MINUTE, "minute", "분", korean);
		}
		if (distance < DAY) {
			return words(distance / HOUR, "hour", "시간", korean);
		}
		if (distance < MONTH) {
			return words(distance / DAY, "day", "일", korean);
		}
		if (distance < YEAR) {
			return words(distance / MONTH, "month", "개월", korean);
		}
		return words(distance / YEAR, "year", "년", korean);
	}

	private String words(long count, String englishUnit, String koreanUnit, boolean korean) {
		if (korean) {
			return count + koreanUnit + " 전";
		}
		return count + " " + englishUnit + (count == 1 ? "" : "s") + " ago";
	}
}
