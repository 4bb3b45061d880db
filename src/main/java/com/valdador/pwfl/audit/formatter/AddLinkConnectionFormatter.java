/*
 * Looks up the link through the LinkService bean and, if "docClassId" is present, the document
 * class through the document class service. Each goes under its name key when found and under its
 * id key when the lookup returns null. A missing or non-numeric link id makes Long.valueOf throw,
 * so the whole result is an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of added or changed link connections: the link and the document class connected to it (each by name
 * while it exists, else by id).
 */
public class AddLinkConnectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddLinkConnectionFormatter.class);

	private final String linkIdKey = "linkId";
	private final String docClassIdKey = "docClassId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			String linkId = paramsMap.get(linkIdKey);
			String docClassId = paramsMap.get(docClassIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			// The document class is optional: a blank id adds no entry, while the link lookup runs
			// in every call and runs first, so a bad link id stops before this point.
			if (StringUtils.isNotBlank(docClassId)) {
				DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docClassId));
				if (documentClass != null) {
					formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
				} else {
					formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docClassId);
				}
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
