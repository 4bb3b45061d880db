/*
 * Turns a stored advanced-search variable into a DTO that carries a display name for the current
 * locale. fromEntity first looks the raw variable name up in a map of built-in process and task
 * fields, translated through the message helper, and falls back to the raw name. If the XPDL
 * package for the process definition is found, it then tries a package/process/data-field key,
 * using the earlier result as its default. The map is rebuilt on every call, so nothing is cached
 * between calls.
 */
package com.valdador.pwfl.web.support;

import com.talrarex.database.AdvanceSearchVariableDto;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AdvanceSearchVariableMapper {

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Precedence for a name such as "procName" when the package is found: the XPDL data-field
     * translation if one exists, else the message for "Nazwa_procesu", else "procName" itself. A
     * name outside the standard map, with no package found, comes back untranslated.
     */
    public AdvanceSearchVariableDto fromEntity(AdvanceSearchVariableTable searchVariable, String procDefId) {
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        // The translator is bound to the locale held by Spring's LocaleContextHolder for the
        // current thread.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
        Map<String, String> standardVariablesMap = getStandardVariablesTranslationMap();
        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(procDefId);
        String translatedName = standardVariablesMap.getOrDefault(searchVariable.getName(), searchVariable.getName());
        // A null package means the manager has no package for this process definition, so the XPDL
        // lookup is skipped and the map-based name stands.
        if (pack != null) {
            translatedName = xpdlTranslator.getStringWithDefault(XpdlKey.forPackage(pack.getId())
                    .forProcess(procDefId)
                    .forDataField(searchVariable.getName())
                    .getKey(), translatedName);
        }
        // name keeps the stored key and translatedName holds the display text, so callers can
        // still match on the raw name.
        return AdvanceSearchVariableDto.builder()
                .id(searchVariable.getId())
                .viewId(searchVariable.getViewid())
                .name(searchVariable.getName())
                .translatedName(translatedName)
                .build();
    }

    /**
     * Keys are the built-in search field names. procStart and taskStart share one message key, as
     * do procFinish and taskFinish, so each pair shows the same label.
     */
    private Map<String, String> getStandardVariablesTranslationMap() {
        Map<String, String> variablesViewName = new HashMap<>();
        variablesViewName.put("procDefId", messageHelper.getMessage("n_a"));
        variablesViewName.put("processType", messageHelper.getMessage("Typ_procesu"));
        variablesViewName.put("procName", messageHelper.getMessage("Nazwa_procesu"));
        variablesViewName.put("procDescr", messageHelper.getMessage("Opis_procesu"));
        variablesViewName.put("procInitiator", messageHelper.getMessage("Inicjator"));
        variablesViewName.put("procStateSelect", messageHelper.getMessage("Status_procesu"));
        variablesViewName.put("realizationPercent", messageHelper.getMessage("Procent_realizacji"));
        variablesViewName.put("procStart", messageHelper.getMessage("Data_rozpoczecia"));
        variablesViewName.put("procFinish", messageHelper.getMessage("Data_zakonczenia"));
        variablesViewName.put("processDeadline", messageHelper.getMessage("Przekroczenie_terminu_w_dn"));
        variablesViewName.put("taskName", messageHelper.getMessage("Nazwa_zadania"));
        variablesViewName.put("taskStateSelect", messageHelper.getMessage("Status_zadania"));
        variablesViewName.put("taskUser", messageHelper.getMessage("Uzytkownik"));
        variablesViewName.put("taskStart", messageHelper.getMessage("Data_rozpoczecia"));
        variablesViewName.put("taskFinish", messageHelper.getMessage("Data_zakonczenia"));
        variablesViewName.put("taskDeadline", messageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
        variablesViewName.put("onlyActiveTask", messageHelper.getMessage("Tylko_zadania_do_wykonania"));
        variablesViewName.put("onlyLoggedUserTask", messageHelper.getMessage("Tylko_moje_zadania"));
        return variablesViewName;
    }
}
