/*
 * Holds the posted template fields as strings; Lombok generates the accessors that Struts fills.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document template of a process.
 */
@Getter
@Setter
public class DocumentTemplateForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field stays null until the request sets it.
	 */
	private String processId;
	private String templateName;
	private String templatePath;
}
