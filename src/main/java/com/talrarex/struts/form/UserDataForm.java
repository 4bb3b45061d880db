package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A user shown for editing: names, e-mail, number, domain and whether (and by whom) the account is blocked.
 */
@Getter
@Setter
public class UserDataForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String userFirstName;
	private String userLastName;
	private String userEmail;
	private String userNumber;
	private String domainName;
	private boolean userBlocked;
	private Boolean blockedByAdmin;
}
