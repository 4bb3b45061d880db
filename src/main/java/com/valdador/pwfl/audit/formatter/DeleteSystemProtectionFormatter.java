package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of removed system rights: the user, the group flag and, when one module's right was removed
 * (DeleteSystemProtection.do), the module; DeleteFlatSystemProtection.do removes all rights of the user and names
 * no module. The request carries "userId" and "moduleId" where adding a right carries "userName" and
 * "systemModule".
 */
public class DeleteSystemProtectionFormatter extends AddSystemProtectionFormatter {

	public static Logger log = Logger.getLogger(DeleteSystemProtectionFormatter.class);

	private final String userIdKey = "userId";
	private final String isGroupKey = "isGroup";
	private final String moduleIdKey = "moduleId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		if (StringUtils.isNotBlank(params.get(moduleIdKey))) {
			HashMap<String, String> addParams = new HashMap<>(params);
			addParams.put("userName", params.get(userIdKey));
			addParams.put("systemModule", params.get(moduleIdKey));
			return super.format(addParams);
		}
		try {
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(params.get(userIdKey)));
			result.put(AuditParamsNames.IS_GROUP.toString(),
					translateBooleanValue(StringUtils.defaultIfBlank(params.get(isGroupKey), "FALSE"), locale));
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
