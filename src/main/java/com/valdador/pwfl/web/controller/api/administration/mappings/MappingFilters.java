package com.valdador.pwfl.web.controller.api.administration.mappings;

import lombok.Getter;
import lombok.Setter;

/**
 * The search fields of the user mappings list, bound from the request parameters. isSearch is false for requests
 * that only page through an earlier search.
 */
@Getter
@Setter
public class MappingFilters {

	private String userName;
	private String firstName;
	private String lastName;
	private String group;
	private String positionName;
	private String positionSymbol;
	private String organizationalUnitName;
	private String organizationalUnitSymbol;
	private String roleId;
	private Boolean isSearch;
}
