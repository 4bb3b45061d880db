package com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.enhydra.shark.xpdl.elements.DataField;

/**
 * A data field (variable) of a process definition: its id and name.
 */
@Data
@NoArgsConstructor
public class VariableDto {

	private String id;
	private String name;

	public VariableDto(DataField dataField) {
		this.id = dataField.getId();
		this.name = dataField.getName();
	}
}
