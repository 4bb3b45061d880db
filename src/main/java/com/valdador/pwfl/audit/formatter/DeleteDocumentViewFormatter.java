/*
 * Records the deletion of a document view. It pairs the view id with a process name that
 * getProcessNameValue resolves from procDefId, falling back to a localised catch-all message when
 * no process is given. Exceptions are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jooq.tools.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteDocumentViewFormatter extends Formatter {

    public static Logger log = Logger.getLogger(DeleteDocumentViewFormatter.class);

    private final String documentViewIdKey = "documentViewId";
    private final String processDefIdKey = "procDefId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        try {
            String documentViewId = map.get(this.documentViewIdKey);
            String processDefId = map.get(this.processDefIdKey);

            // The process name is resolved before the map is built, so a failure here skips both
            // entries and the method returns an empty map.
            String processDef = getProcessNameValue(processDefId);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processDef);
            formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), documentViewId);

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }

    }

    /**
     * A blank id, or the literal text "null", returns the message for key Kazdy in the current
     * locale. Any other id builds a ProcessDef and returns its process name. For example, "" and
     * "null" both give the fallback message.
     */
    private String getProcessNameValue(String processDefId) {
        if (StringUtils.isBlank(processDefId) || processDefId.equals("null")) {
            Locale locale = LocaleContextHolder.getLocale();
            return MessageHelper.getMessage("Kazdy", locale);
        }

        return new ProcessDef(processDefId).getProcessName();
    }
}
