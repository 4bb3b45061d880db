package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of a document search in a document class (SearchDocClasses.do): the class, the searched index values
 * ("index: value", a range as "from - to") and the full-text phrase. The request's form lines carry the class in
 * line 0 ("DocClassId") and the indexes (by id) in the lines after it; a search from a task names the class in
 * "docclassId".
 */
public class SearchDocClassFormatter extends Formatter {

	public static Logger log = Logger.getLogger(SearchDocClassFormatter.class);

	private final String docclassIdKey = "docclassId";
	private final String docClassIdLineName = "DocClassId";
	private final String searchPhraseKey = "searchPhrase";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			String docclassId = map.get(docclassIdKey);
			if (StringUtils.isBlank(docclassId) && docClassIdLineName.equalsIgnoreCase(map.get(lineKey(0, "varName")))) {
				docclassId = map.get(lineKey(0, "varValue"));
			}

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// A missing, empty or non-numeric id skips the lookup instead of throwing, and the id
			// itself, possibly null, is recorded.
			DocumentClass documentClass = StringUtils.isNumeric(docclassId) && StringUtils.isNotEmpty(docclassId)
					? documentClassService.get(Long.valueOf(docclassId)) : null;
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}

			List<String> indexes = new ArrayList<>();
			for (int i = 1; map.containsKey(lineKey(i, "varName")); i++) {
				String value = map.get(lineKey(i, "varValue"));
				String value2 = map.get(lineKey(i, "varValue2"));
				// Lines with neither bound filled are left out, so only used criteria appear.
				if (StringUtils.isBlank(value) && StringUtils.isBlank(value2)) {
					continue;
				}
				// A range is shown when the upper bound is set. Values "10" and "20" give "10 -
				// 20"; a blank lower bound with "20" gives " - 20"; only "10" gives "10".
				String indexValue = StringUtils.isNotBlank(value2) ? StringUtils.defaultString(value) + " - " + value2 : value;
				indexes.add(getIndexName(documentClassService, map.get(lineKey(i, "varName"))) + ": " + indexValue);
			}
			formattedMap.put(AuditParamsNames.INDEXES.toString(), StringUtils.join(indexes, ", "));

			String searchPhrase = map.get(searchPhraseKey);
			// The query entry is left out entirely when no phrase was searched.
			if (StringUtils.isNotBlank(searchPhrase)) {
				formattedMap.put(AuditParamsNames.QUERY.toString(), searchPhrase);
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	private String lineKey(int line, String property) {
		return "lines[" + line + "]." + property;
	}

	private String getIndexName(DocumentClassService documentClassService, String indexId) {
		// The isEmpty check is needed because commons-lang isNumeric treats "" as numeric; a
		// non-numeric id is returned as it is.
		if (StringUtils.isEmpty(indexId) || !StringUtils.isNumeric(indexId)) {
			return indexId;
		}
		String name = documentClassService.getDocumentClassIndexTranslation(Long.valueOf(indexId), TranslatedFieldType.NAME);
		return StringUtils.isNotBlank(name) ? name : indexId;
	}
}
