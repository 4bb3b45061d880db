package com.talrarex.util;

import lombok.Getter;

/**
 * An entry of the calendar's legend: the colour of a process type and its name.
 */
@Getter
public class CalendarLegend {

	private final String color;
	private final String processName;

	public CalendarLegend(String color, String processName) {
		this.color = color;
		this.processName = processName;
	}
}
