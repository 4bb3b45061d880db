package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A task parameter as the API receives it (JSON): position, type name, value and, for components, the
 * component parameter id.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterInfo {

	private Integer position;
	private String type;
	private String componentParameterId;
	private ParameterValue value;
}
