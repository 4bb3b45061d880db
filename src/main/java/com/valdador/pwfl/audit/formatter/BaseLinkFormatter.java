/*
 * Copies a document-link definition into audit entries. The id is kept raw, while the name,
 * description, icon and icon color pass through the inherited getCustomName. An exception is
 * logged and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseLinkFormatter extends Formatter{

    private static final Logger log = LoggerFactory.getLogger(BaseLinkFormatter.class);
    private final String linkIdKey = "linkId";
    private final String linkNameKey = "linkName";
    private final String linkDescrKey = "linkDescr";
    private final String iconKey = "icon";
    private final String iconColorKey = "iconColor";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            String linkId = params.get(linkIdKey);
            String linkName = params.get(linkNameKey);
            String linkDescr = params.get(linkDescrKey);
            String iconName = params.get(iconKey);
            String iconColor = params.get(iconColorKey);

            LinkedHashMap<String, String> result = new LinkedHashMap<>();
            result.put(AuditParamsNames.LINK_ID.toString(), linkId);
            // getCustomName is applied to every field except the id.
            result.put(AuditParamsNames.LINK_NAME.toString(), getCustomName(linkName));
            result.put(AuditParamsNames.LINKDESCR.toString(), getCustomName(linkDescr));
            // These two labels use name(), the enum constant's declared identifier, where the
            // other entries use toString().
            result.put(AuditParamsNames.ICON.name(), getCustomName(iconName));
            result.put(AuditParamsNames.ICON_COLOR.name(), getCustomName(iconColor));

            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<>();
    }
}
