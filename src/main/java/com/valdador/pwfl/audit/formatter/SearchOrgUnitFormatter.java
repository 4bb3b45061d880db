/*
 * Maps four org-unit search parameters to audit names in a fixed order: name, symbol, higher unit,
 * director. Only the name goes through getCustomName. Any exception is logged and yields an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchOrgUnitFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(SearchOrgUnitFormatter.class);

	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitDirectorKey = "orgUnitDirector";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			String orgUnitName = paramsMap.get(orgUnitNameKey);
			String orgUnitSymbol = paramsMap.get(orgUnitSymbolKey);
			String orgUnitHigherOrgUnit = paramsMap.get(orgUnitHigherOrgUnitKey);
			String orgUnitDirector = paramsMap.get(orgUnitDirectorKey);
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
			// Symbol, higher unit and director are copied unchanged. Missing ones are stored as
			// null values rather than left out.
			result.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
			result.put(AuditParamsNames.ORGUNITHIGHERORGUNIT.toString(), orgUnitHigherOrgUnit);
			result.put(AuditParamsNames.ORGUNITDIRECTOR.toString(), orgUnitDirector);
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
