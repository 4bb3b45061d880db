/*
 * Builds the audit parameters for a position change as an ordered map keyed by AuditParamsNames
 * labels. The id and symbol pass through as they are, and the name is routed through the inherited
 * getCustomName. The higher position and the organisational unit are both routed through
 * buildSymbolAndNameChange. A failure in any step is logged and produces an empty map, so the
 * caller never receives a partly filled one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePositionFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ChangePositionFormatter.class);

    /**
     * These keys must match the incoming map exactly. An absent id or symbol is carried into the
     * output as a null value.
     */
    private final String positionIdKey = "positionId";
    private final String positionNameKey = "positionName";
    private final String positionSymbolKey = "positionSymbol";
    private final String positionHigherPositionKey = "positionHigherPosition";
    private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String positionId = map.get(this.positionIdKey);
            String positionName = map.get(this.positionNameKey);
            String positionSymbol = map.get(this.positionSymbolKey);
            String positionHigherPosition = map.get(this.positionHigherPositionKey);
            String positionOrganizationalUnit = map.get(this.positionOrganizationalUnitKey);

            // The LinkedHashMap keeps the order of the puts below: id, name, symbol, higher
            // position, organisational unit.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
            formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), getCustomName(positionName));
            formattedMap.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
            formattedMap.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(), buildSymbolAndNameChange(positionHigherPosition));
            formattedMap.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(), buildSymbolAndNameChange(positionOrganizationalUnit));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
