package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A position as the add and change forms post it; higher position and unit are ids, positionRoles role ids joined by ";".
 */
@Getter
@Setter
public class PositionDataForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String positionId;
	private String positionName;
	private String positionSymbol;
	private String positionHigherPosition;
	private String positionHigherPositionName;
	private String positionOrganizationalUnit;
	private String positionOrganizationalUnitName;
	private String positionRoles;
}
