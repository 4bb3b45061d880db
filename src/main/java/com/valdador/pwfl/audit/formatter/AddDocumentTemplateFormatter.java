/*
 * Formats an audit event for adding a document template. It resolves the process definition id to
 * a name using a locale-specific I18Nxpdl, and it copies the template name and path under
 * AuditParamsNames keys. Any exception is logged and an empty map is returned.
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

public class AddDocumentTemplateFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(AddDocumentTemplateFormatter.class);

	private final String processDefIdKey = "processId";
	private final String templateNameKey = "templateName";
	private final String templatePathKey = "templatePath";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processDefId = map.get(processDefIdKey);
			Locale locale = LocaleContextHolder.getLocale();
			// A new instance is built on each call from the current request locale, and it is
			// handed to getProcessName to resolve the name.
			I18Nxpdl xpdl = new I18Nxpdl(locale);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_NAME.toString(), map.get(templateNameKey));
			formattedMap.put(AuditParamsNames.DOCUMENT_TEMPLATE_PATH.toString(), map.get(templatePathKey));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
