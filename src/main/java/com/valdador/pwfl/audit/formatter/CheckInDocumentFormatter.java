package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of a new file version checked in, from a task or from the archive: the process and task (when there is
 * one), the document class (archive), the file, the description and the version comment. A check-in from a task
 * names the file "parentFileId", one from the archive "fileId".
 */
public class CheckInDocumentFormatter extends Formatter {

	public static Logger log = Logger.getLogger(CheckInDocumentFormatter.class);

	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String docclassIdKey = "docclassId";
	private final String fileIdKey = "fileId";
	private final String parentFileIdKey = "parentFileId";
	private final String descriptionKey = "description";
	private final String commentKey = "comment";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			String processId = ensureTextValueNotNull(map.get(processIdKey));
			if (StringUtils.isNotBlank(processId)) {
				ActivityDef activityDef = new ActivityDef(processId, map.get(activityIdKey));
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
				formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			}
			String docclassId = ensureTextValueNotNull(map.get(docclassIdKey));
			if (StringUtils.isNotBlank(docclassId)) {
				DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
				if (documentClass != null) {
					formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
				} else {
					formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
				}
			}
			formattedMap.put(AuditParamsNames.FILE_ID.toString(),
					StringUtils.defaultIfBlank(ensureTextValueNotNull(map.get(fileIdKey)), map.get(parentFileIdKey)));
			formattedMap.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), ensureTextValueNotNull(map.get(descriptionKey)));
			formattedMap.put(AuditParamsNames.COMMENT.toString(), ensureTextValueNotNull(map.get(commentKey)));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
