/*
 * Holds the posted unit search criteria as strings, each null until set; Lombok supplies the
 * accessors.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the organisational unit search, kept in the session.
 */
@Getter
@Setter
public class SearchOrgUnitForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchOrgUnitName;
	private String searchOrgUnitSymbol;
	/**
	 * The higher unit and the director position are each matched by a name field and a separate
	 * symbol field.
	 */
	private String searchOrgUnitHigherOrgUnit;
	private String searchOrgUnitHigherOrgUnitSymbol;
	private String searchOrgUnitDirectorPosition;
	private String searchOrgUnitDirectorPositionSymbol;
}
