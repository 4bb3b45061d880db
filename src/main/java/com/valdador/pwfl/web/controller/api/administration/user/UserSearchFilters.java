package com.valdador.pwfl.web.controller.api.administration.user;

import lombok.Getter;
import lombok.Setter;

/**
 * The search fields of the user list, bound from the request parameters. isSearch is false for requests that only
 * page through an earlier search.
 */
@Getter
@Setter
public class UserSearchFilters {

	private String username;
	private String firstName;
	private String lastName;
	private String groupName;
	private String position;
	private String positionSymbol;
	private String email;
	private String number;
	private Boolean active;
	private Boolean isSearch;
}
