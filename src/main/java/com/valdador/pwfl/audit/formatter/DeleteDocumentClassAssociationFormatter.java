/*
 * Copies the id, base class and associated class of a deleted document-class association into an
 * ordered map under AuditParamsNames labels. Values are not resolved or translated. Absent keys
 * become null values, and any exception is logged and returns an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDocumentClassAssociationFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(DeleteDocumentClassAssociationFormatter.class);

    /**
     * The input keys are read exactly as written, association_id with an underscore and the other
     * two in camel case, so producers must match them.
     */
    private static final String associationIdKey = "association_id";
    private static final String baseClassKey = "baseClass";
    private static final String associatedClassKey = "associatedClass";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String associationId = map.get(associationIdKey);
            String baseClass = map.get(baseClassKey);
            String associatedClass = map.get(associatedClassKey);

            // The output order is association id, base class, associated class.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.ASSOCIATION_ID.toString(), associationId);
            formattedMap.put(AuditParamsNames.BASE_CLASS.toString(), baseClass);
            formattedMap.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), associatedClass);

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
