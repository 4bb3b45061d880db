package com.talrarex.struts.form;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the position search (kept in the session) and of the structure pickers.
 */
@Getter
@Setter
public class SearchPositionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchPositionName;
	private String searchPositionSymbol;
	private String searchPositionHigherPosition;
	private String searchPositionHigherPositionSymbol;
	private String searchPositionOrganizationalUnit;
	private String searchPositionOrganizationalUnitSymbol;
	private String searchPositionRoleId;
	private String searchPositionUserId;
	private String searchOrgUnitName;
	private String searchOrgUnitSymbol;
	private String searchRoleName;
	private String searchPackageName;
	private String searchProcessName;

	// The role id criterion; null when empty or not a number
	public Long getSearchPositionRoleIdLong() {
		try {
			return StringUtils.isBlank(searchPositionRoleId) ? null : Long.valueOf(searchPositionRoleId.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
