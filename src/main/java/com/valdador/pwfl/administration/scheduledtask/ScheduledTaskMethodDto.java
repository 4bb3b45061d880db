package com.valdador.pwfl.administration.scheduledtask;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A method that can be run as a scheduled task (a component's execute, an advanced-task method or a plain public
 * method), with its parameters in position order.
 */
@Getter
@Setter
@ToString
public class ScheduledTaskMethodDto {

	private String className;
	private String methodName;
	private String componentId;
	private String annotationName;
	private String annotationDesc;
	private String category;
	private Boolean cancelable;
	private List<Parameter> parameters = new ArrayList<>();

	@Getter
	@Setter
	@ToString
	public static class Parameter {
		private Integer position;
		private String type;
		private String fieldType;
		private Boolean isOptional;
		private String defaultValue;
		private String annotationName;
		private String annotationDesc;
		private String componentParameterId;
	}
}
