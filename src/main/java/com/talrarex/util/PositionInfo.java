/*
 * Turns engine Position objects into the flat rows of the position pages. convertFromPositions
 * maps a list element by element through convertFromPosition, which copies ids as text and
 * symbols, and takes names either through a new I18NCustom or as stored. The higher position,
 * unit, roles and holder are read only when present; otherwise their fields keep their ""
 * defaults. Role names are sorted and joined into one text.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * A position as the Struts list and edit pages show it: ids as text, the higher position, the unit, the role names
 * and the holder's login ("" when there is none).
 */
@Getter
@Setter
public class PositionInfo {

	private String m_sPositionId;
	private String m_sPositionName;
	private String m_sPositionSymbol;
	/**
	 * These "" defaults are what a page gets for a position without a higher position, unit, roles
	 * or holder, because convertFromPosition overwrites them only for non-null links.
	 */
	private String m_sHigherPositionId = "";
	private String m_sHigherPositionName = "";
	private String m_sHigherPositionSymbol = "";
	private String m_sOrganizationalUnitId = "";
	private String m_sOrganizationalUnitName = "";
	private String m_sOrganizationalUnitSymbol = "";
	private String m_sRoles = "";
	private String m_sUserName = "";

	// With translate, names are the custom translations (lists); without, the stored names (edit forms)
	public static PositionInfo convertFromPosition(Position position, boolean translate) {
		// One I18NCustom serves the position, higher position and unit names of this call; null
		// makes name() pass each name through unchanged.
		I18NCustom i18n = translate ? new I18NCustom() : null;
		PositionInfo info = new PositionInfo();
		info.setM_sPositionId(String.valueOf(position.getId()));
		info.setM_sPositionName(name(position.getName(), i18n));
		info.setM_sPositionSymbol(position.getSymbol());
		Position higher = position.getHigherPosition();
		if (higher != null) {
			info.setM_sHigherPositionId(String.valueOf(higher.getId()));
			info.setM_sHigherPositionName(name(higher.getName(), i18n));
			info.setM_sHigherPositionSymbol(higher.getSymbol());
		}
		OrganizationalUnit ou = position.getOrganizationalUnit();
		if (ou != null) {
			info.setM_sOrganizationalUnitId(String.valueOf(ou.getId()));
			info.setM_sOrganizationalUnitName(name(ou.getName(), i18n));
			info.setM_sOrganizationalUnitSymbol(ou.getSymbol());
		}
		if (position.getRoles() != null) {
			// Role names are sorted before joining, so roles "Manager" and "Clerk" give "Clerk,
			// Manager"; an empty role collection joins to "".
			info.setM_sRoles(position.getRoles().stream().map(Role::getRoleName).sorted().collect(Collectors.joining(", ")));
		}
		if (position.getUser() != null) {
			info.setM_sUserName(position.getUser().getUserName());
		}
		return info;
	}

	public static List<PositionInfo> convertFromPositions(List<Position> positions, boolean translate) {
		List<PositionInfo> infos = new ArrayList<>();
		// Output order follows the input list, and with translate each position gets its own
		// I18NCustom from convertFromPosition.
		for (Position position : positions) {
			infos.add(convertFromPosition(position, translate));
		}
		return infos;
	}

	private static String name(String name, I18NCustom i18n) {
		return i18n == null ? name : i18n.getString(name);
	}
}
