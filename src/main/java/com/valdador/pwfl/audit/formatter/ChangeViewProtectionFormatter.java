/*
 * Adds a permission-level change to the view-protection audit parameters built by
 * AddViewProtectionFormatter. The base entries come from createViewProtectionAuditParameters. A
 * PERMISSION_LEVEL entry of the form "old > new" translations is added only when the Experimental
 * bean reports VIEW_EDIT_PERMISSION. Exceptions from any step, including the bean lookup, are
 * logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeViewProtectionFormatter extends AddViewProtectionFormatter {
    private static final Logger log = LoggerFactory.getLogger(ChangeViewProtectionFormatter.class);

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            LinkedHashMap<String, String> formattedMap = super.createViewProtectionAuditParameters(map);

            // The bean is looked up on every call, so the feature check reflects the state at
            // format time.
            Experimental experimental = SpringContext.getBean(Experimental.class);
            if (experimental.hasFeature(ExperimentalFeature.VIEW_EDIT_PERMISSION)) {
                // permissionLevelKey and oldPermissionLevelKey are inherited from the parent
                // formatter; both values are translated before they are joined.
                String permissionLevelParam = map.get(this.permissionLevelKey);
                String oldPermissionLevelParam = map.get(this.oldPermissionLevelKey);
                String permissionLevel = getPermissionLevelTranslation(permissionLevelParam);
                String oldPermissionLevel = getPermissionLevelTranslation(oldPermissionLevelParam);

                formattedMap.put(AuditParamsNames.PERMISSION_LEVEL.toString(),
                        String.format("%s > %s", oldPermissionLevel, permissionLevel));
            }

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
