/*
 * Formats a view protection audit event. A base map holds the view id, protection id, protection
 * name and a localized group flag. A translated permission level is appended only when the
 * VIEW_EDIT_PERMISSION experimental feature is enabled. An exception is logged and yields an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddViewProtectionFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(AddViewProtectionFormatter.class);

    /**
     * Package-private field holding the params key for the level, not the level itself.
     */
    final String permissionLevel = "permissionLevel";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            LinkedHashMap<String, String> result = createViewProtectionAuditParameters(params);

            // The feature check reads the Experimental bean from the Spring context on every call.
            // When the feature is off, the result has only the four base entries.
            if (SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.VIEW_EDIT_PERMISSION)) {
                String permissionLevelParam = params.get(this.permissionLevel);
                result.put(AuditParamsNames.PERMISSION_LEVEL.toString(), getPermissionLevelTranslation(permissionLevelParam));

            }

            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<>();
    }

    /**
     * Package-private so it can be called apart from format. It reads fixed keys, and missing ones
     * give null values.
     */
    LinkedHashMap<String, String> createViewProtectionAuditParameters(HashMap<String, String> params) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        result.put(AuditParamsNames.VIEW_ID.toString(), params.get("viewId"));
        result.put(AuditParamsNames.PROTECTION_ID.toString(), params.get("protectionId"));
        result.put(AuditParamsNames.PROTECTION_NAME.toString(), params.get("protectionName"));
        result.put(AuditParamsNames.PROTECTION_IS_GROUP.toString(), translateBooleanValue(params.get("protectionIsGroup"), LocaleContextHolder.getLocale()));
        return result;
    }

    String getPermissionLevelTranslation(String permissionLevelParam) {
        // Null or "PREVIEW" in any case selects the key "Podglad". Any other value, for example
        // "EDIT" or an empty string, selects "Edycja".
        String permissionLevelKey = (permissionLevelParam == null || permissionLevelParam.equalsIgnoreCase("PREVIEW")) ? "Podglad" : "Edycja";
        return MessageHelper.getMessage(permissionLevelKey);
    }
}
