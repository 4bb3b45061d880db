/*
 * Looks up the document class by "docclassId" through ServiceFactory and records its name, or the
 * raw id when the service returns null, followed by the action id. A missing or non-numeric class
 * id makes Long.valueOf throw, so the action id is lost too and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of a deleted document class action: the class (its name while it exists, else its id) and the action id.
 */
public class DeleteDocClassActionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteDocClassActionFormatter.class);

	private final String docclassIdKey = "docclassId";
	private final String actionIdKey = "actionId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String docclassId = map.get(docclassIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}
			// The action id is copied without any lookup and may be null.
			formattedMap.put(AuditParamsNames.DOC_CLASS_ACTION_ID.toString(), map.get(actionIdKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
