package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of a search in a link (SearchLinks.do): the link (form line 0), the searched link index values ("index:
 * value", by index id in the lines after it) and the date range.
 */
public class SearchLinkFormatter extends Formatter {

	public static Logger log = Logger.getLogger(SearchLinkFormatter.class);

	private final String dateStartKey = "dateStart";
	private final String dateFinishKey = "dateFinish";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// The link service is looked up in the Spring context on each call.
			LinkService linkService = SpringContext.getBean(LinkService.class);
			String linkId = map.get(lineKey(0, "varValue"));

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			Link link = linkService.getLink(Long.valueOf(linkId));
			if (link != null) {
				formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
			} else {
				formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
			}

			List<String> indexes = new ArrayList<>();
			// Reading stops at the first line index that has no varName key.
			for (int i = 1; map.containsKey(lineKey(i, "varName")); i++) {
				String value = map.get(lineKey(i, "varValue"));
				// Blank values are skipped, so an unused index field leaves no "name: " entry.
				if (StringUtils.isBlank(value)) {
					continue;
				}
				indexes.add(getIndexName(linkService, map.get(lineKey(i, "varName"))) + ": " + value);
			}
			formattedMap.put(AuditParamsNames.INDEXES.toString(), StringUtils.join(indexes, ", "));
			// Both dates are stored as received and are null when the request lacks them.
			formattedMap.put(AuditParamsNames.DATE_START.toString(), map.get(dateStartKey));
			formattedMap.put(AuditParamsNames.DATE_FINISH.toString(), map.get(dateFinishKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	private String lineKey(int line, String property) {
		return "lines[" + line + "]." + property;
	}

	private String getIndexName(LinkService linkService, String indexId) {
		// Ids that are empty or non-numeric are shown as they are; isNumeric alone would accept
		// "".
		if (StringUtils.isEmpty(indexId) || !StringUtils.isNumeric(indexId)) {
			return indexId;
		}
		String name = linkService.getLinkIndexTranslation(Long.valueOf(indexId), TranslatedFieldType.NAME);
		return StringUtils.isNotBlank(name) ? name : indexId;
	}
}
