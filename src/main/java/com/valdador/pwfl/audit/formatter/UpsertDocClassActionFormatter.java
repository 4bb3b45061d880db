/*
 * Builds the audit display map for adding or changing an action on a document class. format
 * resolves the class id to a name through DocumentClassService and stores the action name raw. It
 * turns the source and type codes into localized labels through MessageHelper. It then records
 * either a URL or a process name, depending on whether the type is the run-script type. Any
 * exception, including one from a non-numeric class id, is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassActionFormatter extends Formatter {

    public static Logger log = Logger.getLogger(UpsertDocClassActionFormatter.class);

    private final String docclassIdKey="docclassId";
    private final String nameKey="actionName";
    private final String sourceKey="actionSource";
    private final String typeKey="actionType";
    private final String processOrlUrlKey="actionProcess";

    /**
     * Shared by format and translateType to recognise the run-script action type.
     */
    private final String runScriptType="runScript";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
        try {
            String docclassId = inputMap.get(docclassIdKey);
            String name = inputMap.get(nameKey);
            String source = inputMap.get(sourceKey);
            String type = inputMap.get(typeKey);
            String processOrlUrl = inputMap.get(processOrlUrlKey);
            Locale locale = LocaleContextHolder.getLocale();

            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            // A null or non-numeric docclassId makes Long.valueOf throw, which ends in the empty
            // map returned from the catch.
            DocumentClass documentClass = documentClassService.get(Long.valueOf(docclassId));
            if (documentClass != null) {
                data.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
            } else {
                data.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
            }
            data.put(AuditParamsNames.DOC_CLASS_ACTION_NAME.toString(),name);
            data.put(AuditParamsNames.DOC_CLASS_ACTION_SOURCE.toString(), translateSource(source, locale));
            data.put(AuditParamsNames.DOC_CLASS_ACTION_TYPE.toString(), translateType(type, locale));
            // This test ignores case while translateType compares exactly, so a type of
            // "RUNSCRIPT" is recorded with a URL but keeps its raw code as the label.
            if(StringUtils.equalsIgnoreCase(type, runScriptType)) {
                data.put(AuditParamsNames.URL_ADDRESS.toString(), processOrlUrl);
            } else{
                // For every other type the value is treated as a process definition id; a blank
                // value gives an empty string without building a ProcessDef.
                data.put(AuditParamsNames.PROCESS_NAME.toString(), StringUtils.isBlank(processOrlUrl) ? "" : getProcessName(processOrlUrl));
            }

            return data;
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Maps each of seven known source codes to a message key and returns its localized text,
     * comparing exactly and case-sensitively; any other code, including null, is returned
     * unchanged.
     */
    private String translateSource(String source, Locale locale){
        if (StringUtils.equals(source, "newDocumentInProcess")) {
            return MessageHelper.getMessage("Dodanie_nowego_dokumentu_z_poziomu_procesu", locale);
        } else if (StringUtils.equals(source, "newDocumentInArchive")) {
            return MessageHelper.getMessage("Dodanie_nowego_dokumentu_z_poziomu_archiwum", locale);
        } else if (StringUtils.equals(source, "changeProcessData")) {
            return MessageHelper.getMessage("Zmiana_danych_w_procesie", locale);
        } else if (StringUtils.equals(source, "attachDocument")) {
            return MessageHelper.getMessage("Podlaczenie_dokumentu_z_archiwum", locale);
        } else if (StringUtils.equals(source, "dettachDocument")) {
            return MessageHelper.getMessage("Odlaczenie_dokumentu", locale);
        } else if (StringUtils.equals(source, "deleteDocumentFromArchive")) {
            return MessageHelper.getMessage("Usuniecie_dokumentu", locale);
        } else if (StringUtils.equals(source, "expireDocument")) {
            return MessageHelper.getMessage("Wygasniecie_dokumentu", locale);
        }
        return source;
    }

    /**
     * Uses the same scheme as translateSource for three type codes; unknown codes and null are
     * returned as given.
     */
    private String translateType(String type, Locale locale) {
        if (StringUtils.equals(type, "createNewProcess")) {
            return MessageHelper.getMessage("Utworzenie_nowego_procesu", locale);
        } else if (StringUtils.equals(type, "rewriteIdxFromProcessToDoc")) {
            return MessageHelper.getMessage("Przepisanie_indeksow_z_procesu_do_dokumentu", locale);
        } else if (StringUtils.equals(type, runScriptType)) {
            return MessageHelper.getMessage("Uruchomienie_skryptu", locale);
        }
        return type;
    }

    /**
     * Any exception from building the ProcessDef or reading its name propagates to the catch in
     * format.
     */
    private String getProcessName(String processDefId) {
        ProcessDef processDef = new ProcessDef(processDefId);
        return processDef.getProcessName();

    }
}
