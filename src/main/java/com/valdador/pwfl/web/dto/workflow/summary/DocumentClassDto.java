/*
 * Carries a document class id with its translated name. The static factory fills the name from the
 * document class service, while the builder and constructors accept any values.
 */
package com.valdador.pwfl.web.dto.workflow.summary;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "translatedName"})))
@Getter
@Setter
public class DocumentClassDto {
    private long id;
    private String translatedName;

    public static DocumentClassDto fromEntity(DocumentClass documentClass) {
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

        // The name is looked up at conversion time by the entity id with field type NAME, so the
        // service is consulted once per call.
        return DocumentClassDto.builder()
                .id(documentClass.getId())
                .translatedName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME))
                .build();
    }
}
