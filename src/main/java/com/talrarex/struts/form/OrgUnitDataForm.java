package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * An organisational unit as the add and change forms post it; director and higher unit are ids, with their display names.
 */
@Getter
@Setter
public class OrgUnitDataForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String orgUnitId;
	private String orgUnitName;
	private String orgUnitSymbol;
	private String orgUnitDirector;
	private String orgUnitDirectorName;
	private String orgUnitHigherOrgUnit;
	private String orgUnitHigherOrgUnitName;
}
