/*
 * Builds the audit display map for a user view update. The view id is copied as is, while the name
 * and description pass through the inherited getCustomName, in that insertion order. Any exception
 * is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUserViewFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(UpdateUserViewFormatter.class);

    private final String viewId="viewId";
    private final String viewName="viewName";
    private final String viewDescription="viewDescription";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
        try{
        	LinkedHashMap<String, String> data = new LinkedHashMap<>();
            // There is no presence check here, so an absent viewId key gives an entry whose value
            // is null.
            data.put(AuditParamsNames.VIEW_ID.toString(), inputMap.get(viewId));
            data.put(AuditParamsNames.VIEW_NAME.toString(), getCustomName(inputMap.get(viewName)));
            data.put(AuditParamsNames.VIEW_DESCR.toString(), getCustomName(inputMap.get(viewDescription)));
            return data;
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return new LinkedHashMap<>();
    }
}
