package com.valdador.pwfl.web.controller.api.administration.user;

import lombok.Getter;
import lombok.Setter;

/**
 * The text typed into a user picker: one query over login and names, or one per first and last name. A field not
 * sent is empty.
 */
@Getter
@Setter
public class UserQueryParameters {

	private String query = "";
	private String firstNameQuery = "";
	private String lastNameQuery = "";
}
