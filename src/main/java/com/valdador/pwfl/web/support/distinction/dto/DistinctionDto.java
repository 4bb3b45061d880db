package com.valdador.pwfl.web.support.distinction.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A variable highlight of a view as the API sends and receives it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DistinctionDto {

	private Long id;
	private Long viewId;
	private String variableId;
	private String variableName;
	private String imagePath;
	private String displayType;
	private String displayFormat;
	private String color;
	private String backgroundColor;
	private List<ConditionDto> conditions;
}
