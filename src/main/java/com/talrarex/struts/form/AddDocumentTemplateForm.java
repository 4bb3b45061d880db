package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document made from a template: its class and its index values (URL-encoded).
 */
@Getter
@Setter
public class AddDocumentTemplateForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String docclassId;
	private String values;
}
