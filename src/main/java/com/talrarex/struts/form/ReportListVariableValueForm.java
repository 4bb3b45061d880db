package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * One value of a list parameter of a Jasper report: the parameter, the value id and its display text.
 */
@Getter
@Setter
public class ReportListVariableValueForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String parameterId;
	private String listValueId;
	private String listValueDisplay;
}
