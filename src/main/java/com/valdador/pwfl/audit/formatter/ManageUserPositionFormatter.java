/*
 * Copies the user id and position name from the raw map into the audit display under the USERNAME
 * and POSITIONNAME keys, in that order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUserPositionFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ManageUserPositionFormatter.class);

    private final String userIdKey = "userId";
    private final String positionNameKey = "positionName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String userId = map.get(userIdKey);
            String positionName = map.get(positionNameKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // Values are copied untranslated, and a missing input key produces an entry with a
            // null value.
            formattedMap.put(AuditParamsNames.USERNAME.toString(), userId);
            formattedMap.put(AuditParamsNames.POSITIONNAME.toString(), positionName);
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
