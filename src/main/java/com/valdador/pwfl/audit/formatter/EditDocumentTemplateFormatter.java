/*
 * Builds the display map for a document-template edit audit entry. The id under the processId key
 * is resolved to a process name. The template name and path are each turned from a
 * semicolon-separated pair into a "first > second" string. Errors are logged and result in an
 * empty map.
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

public class EditDocumentTemplateFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(EditDocumentTemplateFormatter.class);

	private final String processDefIdKey = "processId";
	private final String templateNameKey = "templateName";
	private final String templatePathKey = "templatePath";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processDefId = map.get(processDefIdKey);

			Locale locale = LocaleContextHolder.getLocale();
			I18Nxpdl xpdl = new I18Nxpdl(locale);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_NAME.toString(), getFormattedEditValue(map.get(templateNameKey)));			
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_PATH.toString(), getFormattedEditValue(map.get(templatePathKey)));
																		
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	/**
	 * Splits with limit -1 so that trailing empty parts are kept. For example, "a;b" gives "a > b"
	 * and "a;" gives "a > ". Since only the first two parts are used, "a;b;c" gives "a > b". Text
	 * without a semicolon is returned unchanged, and null becomes an empty string.
	 */
	private String getFormattedEditValue(String semicolonSeperatedValues) {
		if(semicolonSeperatedValues != null){
			if (semicolonSeperatedValues.split(";", -1).length > 1) {
				String[] documentTemplateNames = semicolonSeperatedValues.split(";", -1);
				return documentTemplateNames[0] + " > " + documentTemplateNames[1];
			}

			return semicolonSeperatedValues;
		} else {
			return "";
		}
	}
	
}
