package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Filters of the task list (request parameters): category id or "all", text, active and processing flags, sort
 * and page.
 */
@Getter
@Setter
public class ScheduledTaskSearchDto {

	private String category;
	private String query;
	private Boolean active;
	private Boolean processing;
	private String propertyName;
	private String direction;
	private Integer start;
	private Integer limit;
}
