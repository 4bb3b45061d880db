/*
 * Builds audit display entries for a system protection event. The user id is resolved to the
 * user's real name, the group flag becomes a localized yes/no style message, and the module id is
 * mapped to a localized module name. An exception at any step is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddSystemProtectionFormatter extends Formatter{

	public static Logger log = Logger.getLogger(AddSystemProtectionFormatter.class);

    /**
     * The user id is read from the key "userName".
     */
    private final String userIdKey = "userName";
    private final String isGroupKey = "isGroup";
    private final String moduleIdKey = "systemModule";

	@Override
    public LinkedHashMap<String, String> format(HashMap<String,String> params) {
		try {
			String userId = params.get(userIdKey);
			String isGroup = params.get(isGroupKey);
			String moduleId = params.get(moduleIdKey);

			// A blank or missing flag is treated as "FALSE" so that concat below never sees null.
			// For example, "true" gives the key "AUDIT_PARAM_VALUE_TRUE", while null gives
			// "AUDIT_PARAM_VALUE_FALSE".
			if(StringUtils.isBlank(isGroup))
	    		isGroup = "FALSE";

			Locale locale = LocaleContextHolder.getLocale();
            
            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            result.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            // Upper-casing makes the key independent of the flag's case, so "True" and "TRUE"
            // build the same message key.
            result.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), 
    				locale, new Object[]{}));
    		result.put(AuditParamsNames.SYSTEM_MODULE_NAME.toString(), getTranslatedModuleName(moduleId));
    		
            return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return new LinkedHashMap<String, String>();
    }
    
    /**
     * Maps fixed module ids to message keys. Java's string switch matches exactly and
     * case-sensitively, so "System.Admin" matches but "system.admin" does not. A null id makes the
     * switch throw NullPointerException, and the catch in format turns that into an empty map.
     */
    private String getTranslatedModuleName(String moduleName){
    	switch(moduleName) {
    	case "System":
    		return MessageHelper.getMessage("System");
    	case "System.Admin":
    		return MessageHelper.getMessage("Administracja");
    	case "System.Archive":
    		return MessageHelper.getMessage("Archiwum");
    	case "System.Archive.DocClasses":
    		return MessageHelper.getMessage("Klasy_dokumentow");
    	case "System.Archive.Links":
    		return MessageHelper.getMessage("Zestawy_dokumentow");
    	case "System.Workflow":
    		return MessageHelper.getMessage("Obieg_dokumentow");
    	case "System.Workflow.Processes.create":
    		return MessageHelper.getMessage("Tworzenie_procesow");
    	case "System.Workflow.Tasks":
    		return MessageHelper.getMessage("Zadania");
    	case "System.Workflow.Calendar":
    		return MessageHelper.getMessage("Kalendarz");
    	case "System.Workflow.Processes.view":
    		return MessageHelper.getMessage("Wyszukiwanie_procesow");
    	case "System.Workflow.Processes.stats":
    		return MessageHelper.getMessage("Statystyki_procesow");
    	case "System.Workflow.Processes.history":
    		return MessageHelper.getMessage("History");
    	case "System.Reports":
    		return MessageHelper.getMessage("Raporty");
    	case "System.UserAccount":
    		return MessageHelper.getMessage("Konto_uzytkownika");
    	case "system.plugins":
    		return MessageHelper.getMessage("Moduly");
    	case "System.Views":
    		return MessageHelper.getMessage("Widoki");
    	}
    	
		// Ids not listed above are returned unchanged, for example "System.Other" comes back as
		// is.
		return moduleName;
    }
}
