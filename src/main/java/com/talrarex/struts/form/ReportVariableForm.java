package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * One variable (column) of a report definition: its name, label, type, position and aggregates.
 */
@Getter
@Setter
public class ReportVariableForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String name;
	private String viewname;
	private String value;
	private String value2;
	private String sortType;
	private String position;
	private String active;
	private String grouped;
	private String sum;
	private String avg;
	private String min;
	private String max;
	private String count;
}
