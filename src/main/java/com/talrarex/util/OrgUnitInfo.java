package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An organisational unit as the Struts list and edit pages show it: ids as text, names with symbols of the higher
 * unit and the director position ("" when there is none).
 */
@Getter
@Setter
public class OrgUnitInfo {

	private String m_sOrgUnitId;
	private String m_sOrgUnitName;
	private String m_sOrgUnitSymbol;
	private String m_sHigherOrgUnitId = "";
	private String m_sHigherOrgUnitName = "";
	private String m_sHigherOrgUnitSymbol = "";
	private String m_sDirectorPositionId = "";
	private String m_sDirectorPositionName = "";
	private String m_sDirectorPositionSymbol = "";

	// With translate, names are the custom translations (lists); without, the stored names (edit forms)
	public static OrgUnitInfo convertFromOU(OrganizationalUnit ou, boolean translate) {
		I18NCustom i18n = translate ? new I18NCustom() : null;
		OrgUnitInfo info = new OrgUnitInfo();
		info.setM_sOrgUnitId(String.valueOf(ou.getId()));
		info.setM_sOrgUnitName(name(ou.getName(), i18n));
		info.setM_sOrgUnitSymbol(ou.getSymbol());
		OrganizationalUnit higher = ou.getHigherOrganizationalUnit();
		if (higher != null) {
			info.setM_sHigherOrgUnitId(String.valueOf(higher.getId()));
			info.setM_sHigherOrgUnitName(name(higher.getName(), i18n));
			info.setM_sHigherOrgUnitSymbol(higher.getSymbol());
		}
		Position director = ou.getDirectorPosition();
		if (director != null) {
			info.setM_sDirectorPositionId(String.valueOf(director.getId()));
			info.setM_sDirectorPositionName(name(director.getName(), i18n));
			info.setM_sDirectorPositionSymbol(director.getSymbol());
		}
		return info;
	}

	public static List<OrgUnitInfo> convertFromOUs(List<OrganizationalUnit> ous, boolean translate) {
		List<OrgUnitInfo> infos = new ArrayList<>();
		for (OrganizationalUnit ou : ous) {
			infos.add(convertFromOU(ou, translate));
		}
		return infos;
	}

	private static String name(String name, I18NCustom i18n) {
		return i18n == null ? name : i18n.getString(name);
	}
}
