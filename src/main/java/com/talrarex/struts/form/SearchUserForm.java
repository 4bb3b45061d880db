/*
 * Holds the posted user search criteria, each string null until set; Lombok supplies the
 * accessors.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the user search (kept in the session).
 */
@Getter
@Setter
public class SearchUserForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchUserName;
	private String searchUserFirstName;
	private String searchUserLastName;
	private String searchUserEmail;
	private String searchUserNumber;
	private String searchUserGroupName;
	private String searchUserPosition;
	private String searchUserPositionSymbol;
	/**
	 * A primitive boolean, so it is false unless the request sets it, never null.
	 */
	private boolean onlyInactive;
}
