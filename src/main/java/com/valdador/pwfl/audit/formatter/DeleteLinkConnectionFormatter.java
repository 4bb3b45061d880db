/*
 * Looks up the link via the LinkService bean from SpringContext and records its name, or the raw
 * link id when the lookup returns null, followed by the connection ids as stored. Long.valueOf
 * throws on a missing or non-numeric link id, which is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of removed link connections: the link (its name while it exists, else its id) and the ids of the connections.
 */
public class DeleteLinkConnectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteLinkConnectionFormatter.class);

	private final String linkIdKey = "linkId";
	private final String connectionIdKey = "connectionId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			String linkId = paramsMap.get(linkIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}
			// The connection ids are not resolved: whatever text the request held under
			// "connectionId" is shown unchanged, or null when absent.
			formattedMap.put(AuditParamsNames.LINK_CONNECTION_ID.toString(), paramsMap.get(connectionIdKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
