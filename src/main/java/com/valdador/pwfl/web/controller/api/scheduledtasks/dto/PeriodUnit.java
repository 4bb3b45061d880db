package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import java.util.concurrent.TimeUnit;

/**
 * Units in which a task period is shown and entered (a month counts as 30 days).
 */
public enum PeriodUnit {

	MINUTES("minute", TimeUnit.MINUTES.toMillis(1)),
	HOURS("hour", TimeUnit.HOURS.toMillis(1)),
	DAYS("day", TimeUnit.DAYS.toMillis(1)),
	MONTHS("month", TimeUnit.DAYS.toMillis(30));

	private final String unitName;
	private final long unitPeriodMilliseconds;

	PeriodUnit(String unitName, long unitPeriodMilliseconds) {
		this.unitName = unitName;
		this.unitPeriodMilliseconds = unitPeriodMilliseconds;
	}

	public String getUnitName() {
		return unitName;
	}

	public long getUnitPeriodMilliseconds() {
		return unitPeriodMilliseconds;
	}

	/**
	 * The largest unit that divides the period evenly; minutes otherwise.
	 */
	public static PeriodUnit estimateUnit(long periodMilliseconds) {
		PeriodUnit[] units = values();
		for (int i = units.length - 1; i > 0; i--) {
			if (periodMilliseconds > 0 && periodMilliseconds % units[i].unitPeriodMilliseconds == 0) {
				return units[i];
			}
		}
		return MINUTES;
	}
}
