/*
 * Translates message keys in the locale taken at construction, and turns audit type ids into names
 * using a map loaded once from AuditTypes.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.ExportConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

public class AuditExtractor {

	private Locale locale;
	private HashMap<String, String> auditTypesTranslation;

	public AuditExtractor(ExportConfig exportConfig) {
		// The locale is read from the calling thread's Spring locale context here, so later
		// translations keep it even if run on another thread.
		locale = LocaleContextHolder.getLocale();
		auditTypesTranslation = AuditTypes.getIdNamePairs();
	}

	public void extract() throws Exception {
	}

	public void close() {
	}

	public String getTextTranslation(String message) {
		return MessageHelper.getOptionalMessage(message, locale);
	}

	public String getAuditTypeTranslation(String auditType) {
		// An id missing from the map is returned unchanged as its own display text.
		if (auditTypesTranslation.containsKey(auditType)) {
			return auditTypesTranslation.get(auditType);
		}
		return auditType;
	}

}
