/*
 * Builds the audit parameters for a change of replacement type. The first entry is the process
 * name, resolved by the inherited getProcessName with an I18Nxpdl for the current locale. The
 * second is an "old > new" string in which each type is translated through MessageHelper. Any
 * exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ChangeReplacementVariableTypeFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ChangeReplacementVariableTypeFormatter.class);

    private final String processDefIdKey = "processDefId";
    private final String replacementTypeKey = "replacementType";
    private final String oldReplacementTypeKey = "oldReplacementType";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String processDefId = map.get(this.processDefIdKey);
            // LocaleContextHolder supplies the locale bound to the current thread, so the same
            // input can format differently for different users.
            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            String oldReplacement = map.get(this.oldReplacementTypeKey);
            String newReplacement = map.get(this.replacementTypeKey);

            // An empty old type stays the empty string, so a first assignment prints as " > X".
            // For example, old "" and new "ABC" give " > " followed by the message for key
            // changeuser.replacement.type.abc. A missing old or new key makes the dereference
            // throw, and the catch then returns an empty map.
            if (!oldReplacement.isEmpty()) {
                oldReplacement = MessageHelper.getMessage("changeuser.replacement.type." + oldReplacement.toLowerCase());
            }

            newReplacement = MessageHelper.getMessage("changeuser.replacement.type." + newReplacement.toLowerCase());

            String formattedReplacementType = String.format("%s > %s", oldReplacement, newReplacement);

            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
            formattedMap.put(AuditParamsNames.REPLACEMENT_TYPE.toString(), formattedReplacementType);

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
