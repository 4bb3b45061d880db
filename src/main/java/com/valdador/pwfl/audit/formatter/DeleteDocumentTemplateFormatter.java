/*
 * Records the deletion of a document template. The process name is resolved by the inherited
 * getProcessName, using an I18Nxpdl built for the current thread's locale. The template id is
 * copied as given. Any failure is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteDocumentTemplateFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(DeleteDocumentTemplateFormatter.class);

    private final String processDefIdKey = "processId";
    private final String templateIdKey = "docTemplateId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String processDefId = map.get(this.processDefIdKey);
            // The locale comes from Spring's LocaleContextHolder, so the process name is rendered
            // in the requesting user's language.
            Locale locale = LocaleContextHolder.getLocale();

            I18Nxpdl xpdl = new I18Nxpdl(locale);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
            formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_ID.toString(), map.get(this.templateIdKey));

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }

    }
}
