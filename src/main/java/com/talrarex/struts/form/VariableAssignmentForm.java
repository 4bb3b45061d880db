package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The process variable that receives an item of user information (UserInfoType name).
 */
@Getter
@Setter
public class VariableAssignmentForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processDefId;
	private String variableName;
	private String informationType;
}
