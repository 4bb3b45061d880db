package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The text searched for in process names.
 */
@Getter
@Setter
public class ProcSearchByNameBeanForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String procName;
}
