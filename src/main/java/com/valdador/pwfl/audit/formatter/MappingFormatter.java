/*
 * Copies user, group, position, organisational unit and role details from the raw parameters into
 * a fixed display order, without translating anything.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingFormatter extends Formatter{

    private static final Logger log = LoggerFactory.getLogger(MappingFormatter.class);

    /**
     * These are the raw parameter names read from the incoming map; they differ from the output
     * keys taken from AuditParamsNames.
     */
    private final String usernameKey = "userName";
    private final String firstNameKey = "firstName";
    private final String lastNameKey = "lastName";
    private final String groupKey = "group";
    private final String positionNameKey = "positionName";
    private final String positionSymbolKey = "positionSymbol";
    private final String organizationalUnitNameKey = "organizationalUnitName";
    private final String organizationalUnitSymbolKey = "organizationalUnitSymbol";
    private final String roleIdKey = "roleId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String username = map.get(usernameKey);
            String firstName = map.get(firstNameKey);
            String lastName = map.get(lastNameKey);
            String group = map.get(groupKey);
            String positionName = map.get(positionNameKey);
            String positionSymbol = map.get(positionSymbolKey);
            String organizationalUnitName = map.get(organizationalUnitNameKey);
            String organizationalUnitSymbol = map.get(organizationalUnitSymbolKey);
            String roleId = map.get(roleIdKey);

            // Insertion order here sets the display order of the audit entry, so reordering these
            // lines changes what the user sees.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // An absent source key yields a null value under its output key rather than an omitted
            // entry.
            formattedMap.put(AuditParamsNames.USERNAME.name(), username);
            formattedMap.put(AuditParamsNames.USERFIRSTNAME.name(), firstName);
            formattedMap.put(AuditParamsNames.USERLASTNAME.name(), lastName);
            formattedMap.put(AuditParamsNames.USERGROUPNAME.name(), group);
            formattedMap.put(AuditParamsNames.POSITION_NAME.name(), positionName);
            formattedMap.put(AuditParamsNames.POSITIONSYMBOL.name(), positionSymbol);
            formattedMap.put(AuditParamsNames.ORGUNITNAME.name(), organizationalUnitName);
            formattedMap.put(AuditParamsNames.ORGUNITSYMBOL.name(), organizationalUnitSymbol);
            // The raw role id is stored under ROLE_NAME without any name lookup.
            formattedMap.put(AuditParamsNames.ROLE_NAME.name(), roleId);

            return formattedMap;
        } catch (Exception e) {
            // Any failure is logged, and callers receive an empty map instead of a partial one.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
