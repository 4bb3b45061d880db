/*
 * Carries one stored task out through the scheduled-task API, with every field set and read
 * through Lombok getters and setters. toString prints all the fields, including the parameter
 * list.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored task as the scheduled-task API sends it (dates as yyyy-MM-dd HH:mm:ss, period in periodUnit).
 */
@Getter
@Setter
@ToString
public class ScheduledTaskDto {

	private Long id;
	private String name;
	private String desc;
	private String methodName;
	private String className;
	private Boolean runOnce;
	private Long period;
	private String periodUnit;
	private Boolean active;
	private Boolean processing;
	private Boolean saveHistory;
	private Boolean available;
	private String firstRun;
	private String nextRun;
	private String lastRun;
	private Double progress;
	private Boolean isComponent;
	private String componentTaskId;
	private String pluginId;
	private String annotationName;
	private String annotationDesc;
	private String category;
	private Boolean cancelable;
	/**
	 * Each parameter's value is a text, or a list of texts for an array parameter, as
	 * ScheduledTaskParameterDto defines.
	 */
	private List<ScheduledTaskParameterDto> parameters;
}
