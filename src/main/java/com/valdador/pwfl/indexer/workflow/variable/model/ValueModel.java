package com.valdador.pwfl.indexer.workflow.variable.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An indexed value of a process variable, kept in the field of its type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueModel {

	private String textValue;
	private Date dateValue;
	private Double floatValue;
	private Long integerValue;
	private Boolean booleanValue;
}
