/*
 * Maps position search parameters to audit names in the order name, symbol, organisational unit,
 * higher position. The name goes through getCustomName, the symbol is copied, and the two related
 * values go through buildSymbolAndNameChange. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchPositionFormatter extends Formatter {
	private static final Logger log = LoggerFactory.getLogger(SearchPositionFormatter.class);

	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	private final String positionHigherPositionKey = "positionHigherPosition";
	private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			String positionName = paramsMap.get(positionNameKey);
			String positionSymbol = paramsMap.get(positionSymbolKey);
			String positionOrganizationalUnit = paramsMap.get(positionOrganizationalUnitKey);
			String positionHigherPosition = paramsMap.get(positionHigherPositionKey);
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.POSITION_NAME.toString(), getCustomName(positionName));
			// The symbol is copied unchanged and is null when absent.
			result.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			// The insertion order here, not the order the values were read above, sets the display
			// order, so the unit appears before the higher position.
			result.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(),
					buildSymbolAndNameChange(positionOrganizationalUnit));
			result.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(),
					buildSymbolAndNameChange(positionHigherPosition));

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
