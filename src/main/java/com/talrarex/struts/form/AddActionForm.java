/*
 * Holds the posted fields of a document class action as strings; the Lombok getters and setters
 * are what Struts uses to fill and read the bean.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class action being added or edited.
 */
@Getter
@Setter
public class AddActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field is a String and stays null until set, so ids and the invokeForNewVersion flag
	 * arrive as raw text.
	 */
	private String actionId;
	private String actionName;
	private String actionProcess;
	private String actionSource;
	private String actionType;
	private String actionURL;
	private String docclassId;
	private String invokeForNewVersion;
	private String values;
}
