/*
 * Builds the audit display map for a file uploaded into the archive. It resolves the document
 * class id to its name through the DocumentClassService obtained from ServiceFactory, then adds
 * the upload description. Failures are logged and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class UploadFileFromArchiveFormatter extends Formatter {

    public static Logger log = Logger.getLogger(UploadFileFromArchiveFormatter.class);

    private final String documentClassIdKey="docclassId";
    private final String descriptionIdKey="description";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
        try {
            String documentClassId = inputMap.get(this.documentClassIdKey);
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            // Long.valueOf throws NumberFormatException for a null or non-numeric id such as
            // "abc"; the catch below then returns an empty map, so the description is lost as
            // well.
            DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
            // Exactly one of the class name or the raw class id is recorded; the id is used only
            // when the service returns no class.
            if (documentClass != null) {
                data.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
            } else {
                data.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
            }
            data.put(AuditParamsNames.UPLOADED_FILE_DESCR.toString(), inputMap.get(descriptionIdKey));
            return data;
        }catch (Exception e){
            log.error(e.getMessage(),e);

        }
        return new LinkedHashMap<>();
    }
}
