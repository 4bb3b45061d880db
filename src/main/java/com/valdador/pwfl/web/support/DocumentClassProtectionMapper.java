/*
 * Turns archive protection enums into localized display texts, and turns an authorization
 * condition type into a DTO describing how the client should present it.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.archive.DocumentClassRightType;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.dto.archive.DocumentRightConditionTypeDto;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import org.springframework.stereotype.Component;

@Component
public class DocumentClassProtectionMapper {

    /**
     * Null and any level other than READ, MODIFY or DELETE both get the "Brak" message.
     */
    public String getRightLevelText(DocumentClassRightType rightLevel) {
        if (rightLevel == null) {
            return MessageHelper.getMessage("Brak");
        }
        switch (rightLevel) {
            case READ:
                return MessageHelper.getMessage("Odczyt");
            case MODIFY:
                return MessageHelper.getMessage("Modyfikacja");
            case DELETE:
                return MessageHelper.getMessage("Usuwanie");
            default:
                return MessageHelper.getMessage("Brak");
        }
    }

    /**
     * There is no null guard here, unlike getRightLevelText, so a null type makes the switch throw
     * NullPointerException; a constant not listed returns an empty string.
     */
    public String getDocumentDetachTypeText(DocumentDetachProtectionTypes documentDetachType) {
        switch (documentDetachType) {
            case DEFAULT:
                return MessageHelper.getMessage("Default");
            case ALWAYS:
                return MessageHelper.getMessage("Always");
            case ONLY_ADDED_HERE:
                return MessageHelper.getMessage("Added_here");
            default:
                return "";
        }
    }

    /**
     * The display name is the message found under the enum's value used as a key, while value
     * carries the constant name, which DocumentAuthorizationConditionType.valueOf accepts. The two
     * flags copy whether an index is mandatory and whether the type compares values.
     */
    public DocumentRightConditionTypeDto toDocumentRightConditionTypeDto(DocumentAuthorizationConditionType documentAuthorizationConditionType) {
        return DocumentRightConditionTypeDto.builder()
                .name(MessageHelper.getMessage(documentAuthorizationConditionType.getValue()))
                .value(documentAuthorizationConditionType.name())
                .indexVisible(documentAuthorizationConditionType.isIndexMandatory())
                .comparisonVisible(documentAuthorizationConditionType.isComparison())
                .build();
    }
}
