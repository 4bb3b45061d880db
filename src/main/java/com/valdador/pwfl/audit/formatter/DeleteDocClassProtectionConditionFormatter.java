/*
 * Builds the audit parameters for deleting a protection condition of a document class: the class
 * (by translated name, or by id when unknown), the condition id, the translated condition type,
 * and the condition text. No exception is caught here, so a parse or lookup failure reaches the
 * caller instead of producing an empty map. Output keys come from enum name().
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DeleteDocClassProtectionConditionFormatter extends Formatter {

    private final String documentClassIdKey = "documentClassId";
    private final String conditionIdKey = "conditionId";
    private final String conditionTypeKey = "conditionType";
    private final String conditionKey = "condition";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

        // Both ids are parsed before any lookup. A null or non-numeric value throws
        // NumberFormatException straight out of this method.
        Long documentClassId = Long.valueOf(map.get(this.documentClassIdKey));
        Long conditionId = Long.valueOf(map.get(this.conditionIdKey));
        String conditionType = map.get(this.conditionTypeKey);
        String condition = map.get(this.conditionKey);

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        DocumentClass documentClass = documentClassService.get(documentClassId);
        // A class found by the service is shown by its translated NAME field. Otherwise only its
        // numeric id, converted back to a string, is recorded.
        if (documentClass != null) {
            formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.name(),
                    documentClassService.getDocumentClassTranslation(documentClassId, TranslatedFieldType.NAME));
        } else {
            formattedMap.put(AuditParamsNames.DOC_CLASS_ID.name(), documentClassId.toString());
        }

        formattedMap.put(AuditParamsNames.CONDITION_RIGHT_ID.name(), conditionId.toString());
        // The condition type is used as a message key. The condition text itself is stored
        // unchanged.
        formattedMap.put(AuditParamsNames.CONDITION_RIGHT_TYPE.name(), MessageHelper.getMessage(conditionType));
        formattedMap.put(AuditParamsNames.CONDITION_RIGHT_CONDITION.name(), condition);

        return formattedMap;
    }

}
