package com.talrarex.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.util.Set;

/**
 * Days off between two moments: Saturdays, Sundays and the public holidays (fixed dates and the movable feasts
 * that follow Easter).
 */
public final class NotificationsFreeDaysHelper {

	private static final Set<MonthDay> FIXED_HOLIDAYS = Set.of(MonthDay.of(1, 1), MonthDay.of(1, 6), MonthDay.of(5, 1),
			MonthDay.of(5, 3), MonthDay.of(8, 15), MonthDay.of(11, 1), MonthDay.of(11, 11), MonthDay.of(12, 25),
			MonthDay.of(12, 26));

	private NotificationsFreeDaysHelper() {
	}

	/**
	 * The number of days off from the day of startMillis up to (without) the day of endMillis; 0 when end is not
	 * after start.
	 */
	public static long getWorkingDays(long startMillis, long endMillis) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate();
		LocalDate end = Instant.ofEpochMilli(endMillis).atZone(zone).toLocalDate();
		long freeDays = 0;
		while (day.isBefore(end)) {
			if (isDayOff(day)) {
				freeDays++;
			}
			day = day.plusDays(1);
		}
		return freeDays;
	}

	private static boolean isDayOff(LocalDate day) {
		if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
			return true;
		}
		if (FIXED_HOLIDAYS.contains(MonthDay.from(day))) {
			return true;
		}
		LocalDate easter = easterSunday(day.getYear());
		// Easter Monday and Corpus Christi (the Sundays of Easter and Pentecost are Sundays anyway)
		return day.equals(easter.plusDays(1)) || day.equals(easter.plusDays(60));
	}

	/** Easter Sunday of the Gregorian calendar (anonymous Gregorian algorithm). */
	private static LocalDate easterSunday(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int dayOfMonth = (h + l - 7 * m + 114) % 31 + 1;
		return LocalDate.of(year, month, dayOfMonth);
	}
}
