/*
 * Produces the display map for an audit entry that creates or changes an index on a link. format
 * fetches the link through the LinkService bean to show its name and copies the index name and
 * description. It translates the type with the inherited translateIndexType for the current
 * locale. Errors are logged and give an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertLinkIndexFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertLinkIndexFormatter.class);
	
	private final String linkIdKey = "linkId";
	private final String nameKey = "indexName";
	private final String descriptionKey = "indexDescription";
	private final String typeKey = "indexType";
	private final String valuesKey = "indexValue";
	private final String listType = "list";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		
		try {
			String linkId = paramsMap.get(linkIdKey); 
			String name = paramsMap.get(nameKey); 
			String description = paramsMap.get(descriptionKey);
			String type = paramsMap.get(typeKey);
			Locale locale = LocaleContextHolder.getLocale();	
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			// A null or non-numeric linkId makes Long.valueOf throw, which ends in the catch.
			Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			formattedMap.put(AuditParamsNames.LINK_INDEX_NAME.toString(), name);
			formattedMap.put(AuditParamsNames.LINK_INDEX_DESCR.toString(), description);
			formattedMap.put(AuditParamsNames.LINK_INDEX_TYPE.toString(), translateIndexType(type, locale));
			// newType stays empty unless type holds an "old;new" pair. Index values are therefore
			// added only when the new side is "list", compared without regard to case: "text;list"
			// qualifies, but a plain "list" does not.
			String newType = "";
			if (StringUtils.isNotBlank(type) && type.split(";").length > 1) {
				String[] types = type.split(";");
				newType = types[1];
			}
			if (StringUtils.equalsIgnoreCase(newType, listType)) {
				formattedMap.put(AuditParamsNames.LINK_INDEX_VALUES.toString(), paramsMap.get(valuesKey));
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
