/*
 * Rewrites the incoming parameter map in place for a delete or abort-process entry. It translates
 * the group-operation flag, turns the operation source into a readable label, and replaces the
 * process name with its translation. The caller's map is changed, and the result is that same map
 * when it is a LinkedHashMap, otherwise a copy.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteOrAbortProcessFormatter extends Formatter {

    /**
     * These are the input keys; the same keys are also used when values are written back.
     */
    private static String IS_GROUP_OPERATION = "is_group_operation";
    private static String OPERATION_SOURCE = "operation_source";
    private static String PROCESS_NAME = "process_name";
    private static String PROCESS_DEF_ID = "processDefId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        String isGroupOperation = map.get(IS_GROUP_OPERATION);
        // The flag's own value is used as the message key. A blank or absent flag is left
        // untouched.
        if (StringUtils.isNotBlank(isGroupOperation)) {
            map.put(IS_GROUP_OPERATION, MessageHelper.getMessage(isGroupOperation));
        }
        String operationSource = map.get(OPERATION_SOURCE);
        // An absent source stays absent. Empty gives the message for key Wyszukiwanie.
        // administracja_pakiety is translated as its own key. Any other value, such as "12", gives
        // the Widok message followed by " 12".
        if (operationSource != null) {
            if (operationSource.isEmpty()) {
                map.put(OPERATION_SOURCE, MessageHelper.getMessage("Wyszukiwanie"));
            } else if (operationSource.equals("administracja_pakiety")) {
                map.put(OPERATION_SOURCE, MessageHelper.getMessage(operationSource));
            } else {
                map.put(OPERATION_SOURCE, MessageHelper.getMessage("Widok") + " " + operationSource);
            }
        }
        String processDefId = map.get(PROCESS_DEF_ID);
        String processName = map.get(PROCESS_NAME);
        // The name is translated only when both the id and the name are present. The id is then
        // removed so it does not reach the output; otherwise both are kept unchanged.
        if (StringUtils.isNotBlank(processDefId) && StringUtils.isNotBlank(processName)) {
            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
            String translatedProcessName = LanguageUtils.getProcessName(xpdl, processName, processDefId);
            map.put(PROCESS_NAME, translatedProcessName);
            map.remove(PROCESS_DEF_ID);
        }
        // The map is reused when it is already a LinkedHashMap, otherwise it is copied in HashMap
        // iteration order.
        return map instanceof LinkedHashMap ? (LinkedHashMap<String, String>) map : new LinkedHashMap<>(map);
    }
}
