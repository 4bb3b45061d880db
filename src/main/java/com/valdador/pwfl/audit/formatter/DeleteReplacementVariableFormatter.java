/*
 * Builds the display map for a replacement-variable deletion audit entry. The process id is
 * resolved to a name, and the variable name and user-info type are translated through helpers
 * inherited from Formatter. Lookups use the current thread's locale from LocaleContextHolder. Any
 * exception is logged and results in an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteReplacementVariableFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeleteReplacementVariableFormatter.class);

	private final String processDefIdKey = "processDefId";
	private final String replacementVarIdKey = "replacementVarId";
	private final String variableNameKey = "variableName";
	private final String userInfoTypeKey = "userInfoType";

	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processDefId = map.get(processDefIdKey);
			String replacementVarId = map.get(replacementVarIdKey);
			String variableName = map.get(variableNameKey);
			String userInfoType = map.get(userInfoTypeKey);

			// The I18Nxpdl instance is created on each call for the caller's locale and is passed
			// to getProcessName.
			I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
			formattedMap.put(AuditParamsNames.REPLACEMENT_VAR_ID.toString(), replacementVarId);
			// defaultString replaces a null translation with an empty string, so these two entries
			// hold text even when the translation yields null, unlike the unwrapped id entry
			// above.
			formattedMap.put(AuditParamsNames.VARIABLE_NAME.toString(), StringUtils.defaultString(translateReplacementVariableName(processDefId, variableName)));
			formattedMap.put(AuditParamsNames.USER_INFO_TYPE.toString(), StringUtils.defaultString(translateUserInfoType(userInfoType)));
														
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
