/*
 * Turns the raw parameters of an organisational-unit change audit entry into an ordered map keyed
 * by AuditParamsNames labels. The id and symbol are copied unchanged. The name goes through the
 * inherited getCustomName, and the higher-unit and director values go through
 * buildSymbolAndNameChange. Any exception while the map is built is logged, and the method then
 * returns an empty map instead of throwing.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeOrgUnitFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ChangeOrgUnitFormatter.class);

    /**
     * These are the keys read from the incoming map. An absent id or symbol key gives null, which
     * is stored as a null value, because LinkedHashMap accepts null values.
     */
    private final String orgUnitIdKey = "orgUnitId";
    private final String orgUnitNameKey = "orgUnitName";
    private final String orgUnitSymbolKey = "orgUnitSymbol";
    private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
    private final String orgUnitDirectorKey = "orgUnitDirector";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String orgUnitId = map.get(this.orgUnitIdKey);
            String orgUnitName = map.get(this.orgUnitNameKey);
            String orgUnitSymbol = map.get(this.orgUnitSymbolKey);
            String orgUnitHigherOrgUnit = map.get(this.orgUnitHigherOrgUnitKey);
            String orgUnitDirector = map.get(this.orgUnitDirectorKey);

            // Insertion order fixes the output order: id, name, symbol, higher unit, director.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.ORGUNITID.toString(), orgUnitId);
            formattedMap.put(AuditParamsNames.ORGUNITNAME.toString(), getCustomName(orgUnitName));
            formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
            formattedMap.put(AuditParamsNames.ORGUNITHIGHERORGUNITNAME.toString(), buildSymbolAndNameChange(orgUnitHigherOrgUnit));
            formattedMap.put(AuditParamsNames.ORGUNITDIRECTORNAME.toString(), buildSymbolAndNameChange(orgUnitDirector));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
