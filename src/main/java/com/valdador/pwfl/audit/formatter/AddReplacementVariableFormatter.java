/*
 * Formats the audit parameters of a replacement variable. The process definition id becomes a
 * localized process name, and the variable name and user info type are translated by inherited
 * Formatter helpers. An exception is logged and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddReplacementVariableFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(AddReplacementVariableFormatter.class);
    
    private final String processDefIdKey = "processDefId";
    private final String variableNameKey = "variableName";
    private final String userInfoTypeKey = "userInfoType";

	@Override
    public LinkedHashMap<String, String> format(HashMap<String,String> params) {
        try {
            String processDefId = params.get(processDefIdKey);
            String variableName = params.get(variableNameKey);
            String userInfoType = params.get(userInfoTypeKey);
            
            // A fresh I18Nxpdl is built on each call from the current thread's locale, and it is
            // used only for the process name.
            I18Nxpdl i18Nxpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
    
            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            result.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, i18Nxpdl));
            // The translation receives the process id as well as the variable name, so the same
            // variable name can resolve differently per process definition.
            result.put(AuditParamsNames.VARIABLE_NAME.toString(), translateReplacementVariableName(processDefId, variableName));
            result.put(AuditParamsNames.USER_INFO_TYPE.toString(), translateUserInfoType(userInfoType));
    
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return new LinkedHashMap<String, String>();
    }
}
