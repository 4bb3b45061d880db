/*
 * Builds the audit display map for a user panel update. The panel id is copied as is, while the
 * name and description pass through the inherited getCustomName. Any exception is logged and
 * yields an empty map instead of propagating.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUserPanelFormatter extends Formatter {

    private final static Logger log = LoggerFactory.getLogger(UpdateUserPanelFormatter.class);

    private final String panelId = "panelId";
    private final String panelName = "panelName";
    private final String panelDescription = "panelDescription";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
        try {
        	LinkedHashMap<String, String> data = new LinkedHashMap<>();
            // The id is stored raw, so a missing panelId key gives an entry whose value is null.
            data.put(AuditParamsNames.PANEL_ID.toString(), inputMap.get(panelId));
            data.put(AuditParamsNames.PANEL_NAME.toString(), getCustomName(inputMap.get(panelName)));
            data.put(AuditParamsNames.PANEL_DESCRIPTION.toString(), getCustomName(inputMap.get(panelDescription)));
            return data;
        } catch (Exception e) {
        	 log.error(e.getMessage(), e);
         }
    	return new LinkedHashMap<>();
    }
}
