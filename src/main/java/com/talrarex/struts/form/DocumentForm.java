/*
 * Holds the posted document fields as plain strings, with Lombok accessors that Struts uses to
 * fill the bean.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document whose index values are edited.
 */
@Getter
@Setter
public class DocumentForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String documentId;
	private String docclassId;
	private String source;
	/**
	 * All index values arrive together in this one string.
	 */
	private String values;
}
