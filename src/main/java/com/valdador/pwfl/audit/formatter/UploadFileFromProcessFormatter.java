/*
 * Builds the audit details of a file added to a task: the process name and task name through
 * ActivityDef, the document class by name or id, and the file description. The API keys are tried
 * first, and the Struts keys are used when those come out blank. Exceptions are logged and give an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Details of a file added to a task: the process, the task, the document class and the file description. The
 * Struts upload names the process "processKey" and the class "docclassId", the API "processId" and
 * "documentClassId".
 */
public class UploadFileFromProcessFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UploadFileFromProcessFormatter.class);

	private final String processIdKey = "processId";
	private final String processKeyKey = "processKey";
	private final String activityIdKey = "activityId";
	private final String documentClassIdKey = "documentClassId";
	private final String docclassIdKey = "docclassId";
	private final String descriptionKey = "description";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// If "processId" is blank after ensureTextValueNotNull, the "processKey" value is used
			// as it is, which may itself be null.
			String processId = StringUtils.defaultIfBlank(ensureTextValueNotNull(map.get(processIdKey)), map.get(processKeyKey));
			// The same fallback as for the process: "documentClassId" first, then "docclassId".
			String docClassId = StringUtils.defaultIfBlank(ensureTextValueNotNull(map.get(documentClassIdKey)), map.get(docclassIdKey));
			ActivityDef activityDef = new ActivityDef(processId, map.get(activityIdKey));

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			// NumberUtils.isDigits rejects null, empty and signed values, so such ids skip the
			// lookup and are recorded as they are. A digit string too long for a long still throws
			// in Long.valueOf, and the catch then empties the result.
			DocumentClass documentClass = NumberUtils.isDigits(docClassId) ? ServiceFactory.getDocumentClassService().get(Long.valueOf(docClassId)) : null;
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docClassId);
			}
			// The description is stored as sent and is null when absent.
			formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), map.get(descriptionKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
