/*
 * Spring component that builds a DisplayedIndexDto from a DisplayedIndex entity. It copies the id
 * and ordinal number and adds the index's translated name.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DisplayedIndexDtoConverter {
    @Autowired
    private DocumentClassService documentClassService;
    
    public DisplayedIndexDto fromEntity(DisplayedIndex displayedIndex) {
        // The entity's index must be non-null, because its id is read twice.
        return DisplayedIndexDto.builder()
                .id(displayedIndex.getId())
                .indexId(displayedIndex.getIndex().getId())
                .ordinalNumber(displayedIndex.getOrdinalNumber())
                .indexName(documentClassService.getDocumentClassIndexTranslation(
                        displayedIndex.getIndex().getId(), TranslatedFieldType.NAME))
                .build();
    }
}
