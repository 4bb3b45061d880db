/*
 * Turns the raw parameters of a position-deletion audit entry into an ordered map of display keys.
 * The id, name and symbol values are copied unchanged.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePositionFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeletePositionFormatter.class);

	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String positionId = map.get(positionIdKey);
			String positionName = map.get(positionNameKey);
			String positionSymbol = map.get(positionSymbolKey);

			// A LinkedHashMap keeps insertion order, so the entry always lists id, name, then
			// symbol. An absent input key gives a null value rather than a skipped entry.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			formattedMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), positionName);
			formattedMap.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only when an exception was thrown; the caller then gets an empty map instead of
		// the exception.
		return new LinkedHashMap<String, String>();
	}

}
