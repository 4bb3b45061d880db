/*
 * Holds the posted mapping search criteria as strings, each null until set; Lombok supplies the
 * accessors.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the user mapping search (kept in the session).
 */
@Getter
@Setter
public class SearchMappingForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userid;
	private String firstname;
	private String lastname;
	private String groupName;
	/**
	 * Position and organisational unit can each be searched by name and by symbol, as separate
	 * criteria.
	 */
	private String position;
	private String positionSymbol;
	private String organizationalUnit;
	private String organizationalUnitSymbol;
	private String role;
}
