/*
 * Formats audit parameters for adding or deleting an organizational unit. All seven entries are
 * always written in a fixed order: ids, symbol and director are copied as given, and names pass
 * through helpers inherited from Formatter.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAndDeleteOrgUnitFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(AddAndDeleteOrgUnitFormatter.class);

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
            // Values are read by fixed keys; a key absent from the map gives null.
            String orgUnitId = map.get(orgUnitIdKey);
            String orgUnitName = map.get(orgUnitNameKey);
            String orgUnitSymbol = map.get(orgUnitSymbolKey);
            String orgUnitHigherOrgUnit = map.get(orgUnitHigherOrgUnitKey);
            String orgUnitHigherOrgUnitName = map.get(orgUnitHigherOrgUnitNameKey);
            String orgUnitDirector = map.get(orgUnitDirectorKey);
            String orgUnitDirectorName = map.get(orgUnitDirectorNameKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            // LinkedHashMap accepts nulls, so a missing input still produces its entry, with a
            // null value.
            formattedMap.put(AuditParamsNames.ORGUNITID.toString(), orgUnitId);
            // getCustomName handles the unit's own name, while the higher unit's and the
            // director's names go through buildSymbolAndNameChange.
            formattedMap.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
            formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
            formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNIT.toString(), orgUnitHigherOrgUnit);
            formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNITNAME.toString(), buildSymbolAndNameChange(orgUnitHigherOrgUnitName));
            formattedMap.put(AuditParamsNames.ORGUNITDIRECTOR.toString(), orgUnitDirector);
            formattedMap.put(AuditParamsNames.ORGUNITDIRECTORNAME.toString(), buildSymbolAndNameChange(orgUnitDirectorName));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap();
        }
    }
}
