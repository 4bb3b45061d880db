/*
 * Builds the display map for an audit entry that grants or changes a user's or group's right level
 * on a link. format resolves the user's real name and turns the group flag into a localized
 * message. It names the link through the LinkService bean, falling back to its id, and translates
 * the right level for the current locale. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertLinkProtectionFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertLinkProtectionFormatter.class);
	
	private final String userIdKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String linkIdKey = "linkId";
	private final String rightLevelKey = "rightLevel";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		
		try {
			String userId = paramsMap.get(userIdKey); 
			String isGroup = paramsMap.get(isGroupKey);
			String linkId = paramsMap.get(linkIdKey); 
			String rightLevel = paramsMap.get(rightLevelKey);
			
			// A blank group flag defaults to "FALSE", which also keeps toUpperCase below from
			// running on null.
			if (StringUtils.isBlank(isGroup)) {
				isGroup = "FALSE";
			}
			
			Locale locale = LocaleContextHolder.getLocale();	
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			// The flag builds a message key, so "true" becomes "AUDIT_PARAM_VALUE_TRUE".
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), locale));
			
			Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			
			formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), translateRightLevel(rightLevel, locale));			
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
