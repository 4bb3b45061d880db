/*
 * Builds the audit details of a document index change: the document class, by name when the class
 * service finds it and else by id, then one text listing every submitted index as "name: value".
 * The raw "values" parameter is decoded and split into pairs. Each index id is turned into its
 * translated name by getIndexName. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of changed document indexes (ChangeDocument.do, DocumentForm): the document class and the new index
 * values ("index: value"), which the form sends encoded as ChangeDocumentAction reads them.
 */
public class EditDocumentIndexesFormatter extends Formatter {

	public static Logger log = Logger.getLogger(EditDocumentIndexesFormatter.class);

	private final String docclassIdKey = "docclassId";
	private final String valuesKey = "values";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			String docclassId = map.get(docclassIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Long.valueOf throws on a missing or non-numeric docclassId; the catch then returns
			// an empty map, losing the index list too.
			DocumentClass documentClass = documentClassService.get(Long.valueOf(docclassId));
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}
			formattedMap.put(AuditParamsNames.INDEXES.toString(), formatIndexes(documentClassService, map.get(valuesKey)));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	// "indexId%3Dvalue%26indexId%3Dvalue" after decoding, as ChangeDocumentAction splits it
	private String formatIndexes(DocumentClassService documentClassService, String values) {
		if (StringUtils.isBlank(values)) {
			return "";
		}
		List<String> indexes = new ArrayList<>();
		String decoded = Tools.decodeUTF8String(values);
		// After decoding, pairs are still separated by the encoded "&" and "=", so the split uses
		// URLEncoder output. For example, "12%3DAlpha%2613%3D" gives ["12%3DAlpha", "13%3D"], and
		// then "<name of 12>: Alpha, <name of 13>: ".
		for (String valueSet : decoded.split(URLEncoder.encode("&", StandardCharsets.UTF_8))) {
			String[] pair = valueSet.split(URLEncoder.encode("=", StandardCharsets.UTF_8));
			// String.split drops trailing empty parts, so "13%3D" splits to one element; the
			// length check turns that into an empty value instead of an index error.
			indexes.add(getIndexName(documentClassService, pair[0]) + ": " + (pair.length > 1 ? pair[1] : ""));
		}
		return StringUtils.join(indexes, ", ");
	}

	private String getIndexName(DocumentClassService documentClassService, String indexId) {
		// The isEmpty check is needed because commons-lang isNumeric treats "" as numeric.
		// Non-numeric ids are shown as they are and never reach Long.valueOf.
		if (StringUtils.isEmpty(indexId) || !StringUtils.isNumeric(indexId)) {
			return indexId;
		}
		String name = documentClassService.getDocumentClassIndexTranslation(Long.valueOf(indexId), TranslatedFieldType.NAME);
		// A blank or missing translation falls back to the raw id, so every pair still shows
		// something.
		return StringUtils.isNotBlank(name) ? name : indexId;
	}
}
