package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of a file checked out for editing (CheckOutFile.do): the document class of the file, when it can still be
 * found, and the file id.
 */
public class CheckoutFileFromArchiveFormatter extends Formatter {

	public static Logger log = Logger.getLogger(CheckoutFileFromArchiveFormatter.class);

	private final String fileIdKey = "fileId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String fileId = map.get(fileIdKey);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			String docClassName = getDocumentClassName(fileId);
			if (docClassName != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), docClassName);
			}
			formattedMap.put(AuditParamsNames.FILE_ID.toString(), fileId);
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	// null when the file or its class is gone
	private String getDocumentClassName(String fileId) {
		try {
			WfFileVersion version = SpringContext.getBean(FileService.class).getVersionForFile(Long.valueOf(fileId));
			return version.getFile().getDocumentClass().getName();
		} catch (Exception e) {
			log.debug("No document class of file " + fileId + ": " + e.getMessage());
			return null;
		}
	}
}
