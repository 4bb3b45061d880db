package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How a variable of a search view is highlighted in the results when its value meets the conditions
 * (variableValue, a JSON list of conditions): icon, display type and format, text and background colour.
 * The view* fields and conditionDtoList are filled for display only.
 */
@Entity
@Table(name = "pm_variabledistinguish")
@Getter
@Setter
@NoArgsConstructor
public class VariableDistinguishTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "viewid")
	private String viewId;

	@Column(name = "variableid")
	private String variableId;

	@Column(name = "variablename")
	private String variableName;

	@Column(name = "variablevalue", length = 4000)
	private String variableValue;

	@Column(name = "imagepath", length = 1000)
	private String imagePath;

	@Column(name = "variableviewtype")
	private String variableViewType;

	@Column(name = "variableformat")
	private String variableFormat;

	@Column(name = "color")
	private String color;

	@Column(name = "backgroundcolor")
	private String backgroundColor;

	@Transient
	private String viewVariableViewType;

	@Transient
	private String viewVariableFormat;

	@Transient
	private List<ConditionDto> conditionDtoList;

	public VariableDistinguishTable(String viewId, Long id, String variableId, String variableName,
			String variableValue, String imagePath, String variableViewType, String variableFormat, String color) {
		this.viewId = viewId;
		this.id = id;
		this.variableId = variableId;
		this.variableName = variableName;
		this.variableValue = variableValue;
		this.imagePath = imagePath;
		this.variableViewType = variableViewType;
		this.variableFormat = variableFormat;
		this.color = color;
	}
}
