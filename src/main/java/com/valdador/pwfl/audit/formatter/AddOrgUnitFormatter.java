/*
 * Turns the raw parameter map of an add-organisational-unit audit entry into an ordered map keyed
 * by AuditParamsNames constants. It reads seven fixed input keys and copies most values straight
 * across. The unit name and the two related-name fields pass through helpers inherited from
 * Formatter.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOrgUnitFormatter extends Formatter {

	private final static Logger log = LoggerFactory.getLogger(AddOrgUnitFormatter.class);

	/**
	 * These are the lookup keys in the incoming map. A key that is absent gives a null value,
	 * which is still stored under its output key.
	 */
	private final String orgUnitIdKey = "orgUnitId";
	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitHigherOrgUnitNameKey = "orgUnitHigherOrgUnitName";
	private final String orgUnitDirectorKey = "orgUnitDirector";
	private final String orgUnitDirectorNameKey = "orgUnitDirectorName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String orgUnitId = map.get(orgUnitIdKey);
			String orgUnitName = map.get(orgUnitNameKey);
			String orgUnitSymbol = map.get(orgUnitSymbolKey);
			String orgUnitHigherOrgUnit = map.get(orgUnitHigherOrgUnitKey);
			String orgUnitHigherOrgUnitName = map.get(orgUnitHigherOrgUnitNameKey);
			String orgUnitDirector = map.get(orgUnitDirectorKey);
			String orgUnitDirectorName = map.get(orgUnitDirectorNameKey);

			// LinkedHashMap keeps insertion order, so the output entries come out in the order of
			// the puts below: id, name, symbol, higher unit, director.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			formattedMap.put(AuditParamsNames.ORGUNITID.toString(), orgUnitId);
			formattedMap.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
			formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
			formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNIT.toString(), orgUnitHigherOrgUnit);
			// The higher unit's name and the director's name go through buildSymbolAndNameChange.
			// Only the unit's own name uses getCustomName.
			formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNITNAME.toString(), buildSymbolAndNameChange(orgUnitHigherOrgUnitName));
			formattedMap.put(AuditParamsNames.ORGUNITDIRECTOR.toString(), orgUnitDirector);
			formattedMap.put(AuditParamsNames.ORGUNITDIRECTORNAME.toString(), buildSymbolAndNameChange(orgUnitDirectorName));

			return formattedMap;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
}
