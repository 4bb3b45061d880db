package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * One filter condition of a report; an empty slot has no name.
 */
@Getter
@Setter
public class FilterVariableForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
}
