/*
 * Copies the id and name of a deleted panel parameter into an ordered map under AuditParamsNames
 * labels. The values are not looked up; absent keys become null values. Exceptions are logged and
 * return an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePanelParameterFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(DeletePanelParameterFormatter.class);

    /**
     * Despite their names, these fields hold the input keys, not parameter values.
     */
    private final String panelParameterId = "panelParameterId";
    private final String parameterName = "parameterName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            // The output order is id, then name.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_ID.toString(), map.get(this.panelParameterId));
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_NAME.toString(), map.get(this.parameterName));

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
