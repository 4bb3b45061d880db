/*
 * Describes the deletion of a document-class index. The class id is resolved through the document
 * class service, and the entry shows the class's name or, when the class cannot be found, its raw
 * id. The index id is always copied as given. Errors are logged and return an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeleteDocClassIndexFormatter extends Formatter {

    public static Logger log = Logger.getLogger(DeleteDocClassIndexFormatter.class);

    private final String docClassIdKey = "docclassId";
    private final String indexIdKey = "indexId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String docclassId = map.get(this.docClassIdKey);

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // Long.valueOf throws NumberFormatException on a null or non-numeric id, and the catch
            // turns that into an empty map.
            DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
            // Exactly one of DOC_CLASS_NAME or DOC_CLASS_ID is present, depending on whether the
            // class still exists.
            if (documentClass != null) {
                formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
            } else {
                formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
            }
            formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_ID.toString(), map.get(this.indexIdKey));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
