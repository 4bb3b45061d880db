package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class added to a process definition.
 */
@Getter
@Setter
public class ProcessDocumentClassForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processDefId;
	private String docclassId;
}
