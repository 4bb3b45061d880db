/*
 * Maps the parameters of a position audit event to ordered display entries. Ids, the symbol and
 * the higher-position, unit and role ids are copied unchanged. Names go through inherited
 * Formatter helpers: getCustomName for the position name, buildSymbolAndNameChange for the higher
 * position and organizational unit names, and buildSymbolAndName for the role names. Missing
 * params become null values, and any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPositionFormatter extends Formatter{

	private static final Logger log = LoggerFactory.getLogger(AddPositionFormatter.class);
	/**
	 * Keys expected in the incoming params. Each id key has a companion name key whose value is
	 * rendered separately.
	 */
	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
    private final String positionHigherPositionKey = "positionHigherPosition";
    private final String positionHigherPositionNameKey = "positionHigherPositionName";
    private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";
    private final String positionOrganizationalUnitNameKey = "positionOrganizationalUnitName";
    private final String positionRolesKey = "positionRoles";
    private final String positionRolesNameKey = "positionRolesName";
    
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String positionId = params.get(this.positionIdKey);
			String positionName = params.get(this.positionNameKey);
			String positionSymbol = params.get(this.positionSymbolKey);
			String positionHigherPosition = params.get(this.positionHigherPositionKey);
			String positionHigherPositionName = params.get(this.positionHigherPositionNameKey);
			String positionOrganizationalUnit = params.get(this.positionOrganizationalUnitKey);
			String positionOrganizationalUnitName = params.get(this.positionOrganizationalUnitNameKey);
			String positionRoles = params.get(this.positionRolesKey);
			String positionRolesName = params.get(this.positionRolesNameKey);

			// Each id entry is put directly before its name entry, and LinkedHashMap keeps that
			// order for whoever iterates the result.
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
						
			result.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			result.put(AuditParamsNames.POSITION_NAME.toString(), getCustomName(positionName));
			result.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			result.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(), positionHigherPosition);
			// The higher-position and organizational-unit names use buildSymbolAndNameChange,
			// while the role names at the end use buildSymbolAndName. Choosing the helper is per
			// field, so moving a field means checking which helper it needs.
			result.put(AuditParamsNames.POSITIONHIGHERPOSITIONNAME.toString(), buildSymbolAndNameChange(positionHigherPositionName));
			result.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(), positionOrganizationalUnit);
			result.put(AuditParamsNames.POSITIONORGANIZATIONALUNITNAME.toString(), buildSymbolAndNameChange(positionOrganizationalUnitName));
			result.put(AuditParamsNames.POSITIONROLES.toString(), positionRoles);
			result.put(AuditParamsNames.POSITIONROLESNAME.toString(), buildSymbolAndName(positionRolesName));
						
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Fallback after a logged exception; no partially filled map escapes.
		return new LinkedHashMap<>();
	}
}
