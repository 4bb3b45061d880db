package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The rights of a user or group (isGroup "true"/"false") to a document class or link, with an optional index condition.
 */
@Getter
@Setter
public class ProtectionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String isGroup;
	private String rightLevel;
	private String protector;
	private String conditionType;
	private String indexId;
	private String indexValues;
	private String varOperator;
	private String conditionsLogicalConnection;
	private String documentDetach;
	private Boolean conditionRight = Boolean.FALSE;
	private Boolean addDocumentInArchive = Boolean.FALSE;
	private Boolean addDocumentInProcess = Boolean.FALSE;
	private Boolean printingRight = Boolean.FALSE;
	private Boolean showAllDocumentsRight = Boolean.FALSE;
}
