package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A substitution as the add and search forms post it: process and participant ("*" for all), the substituted user (usernameId), the substitute and the dates (yyyy-MM-dd).
 */
@Getter
@Setter
public class UserDelegationForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processName;
	private String participantName;
	private String usernameId;
	private String delegatedUserName;
	private String startDate;
	private String finishDate;
}
