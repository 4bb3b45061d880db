/*
 * Lists the user or group, the group flag via translateBooleanValue with the current locale, and
 * the link, in that order. Users go through AuditTools.getUserRealName, groups keep the name
 * given, and the link is shown by name or, when LinkService returns null, by id. Exceptions are
 * logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a removed link right: the user (real name) or group, the group flag and the link.
 */
public class DeleteLinkProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteLinkProtectionFormatter.class);

	private final String userIdKey = "userId";
	private final String isGroupKey = "isGroup";
	private final String linkIdKey = "linkId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			String userId = paramsMap.get(userIdKey);
			// Blank or missing "isGroup" defaults to "FALSE", so only a case-insensitive "true"
			// skips the real-name lookup; e.g. isGroup="yes" is still handled as a user.
			String isGroup = StringUtils.defaultIfBlank(paramsMap.get(isGroupKey), "FALSE");
			String linkId = paramsMap.get(linkIdKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.USER_NAME.toString(),
					Boolean.parseBoolean(isGroup) ? userId : AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			// The link lookup runs last, so a bad link id discards the user entries already built.
			Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
