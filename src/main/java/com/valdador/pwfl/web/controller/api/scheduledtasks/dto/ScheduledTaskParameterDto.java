package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter of a task as the API sends it; value is a text or, for arrays, a list of texts.
 */
@Getter
@Setter
public class ScheduledTaskParameterDto {

	private Long id;
	private String type;
	private Integer position;
	private String fieldType;
	private Boolean isOptional;
	private String defaultValue;
	private String annotationName;
	private String annotationDesc;
	private String componentParameterId;
	private Object value;
	private List<ValueMetadata> valueMetadata;

	@Getter
	@Setter
	public static class ValueMetadata {
		private String fileName;
	}
}
