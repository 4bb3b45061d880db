/*
 * Spring component that converts a DocumentClassAssociation into its DTO. It maps both index
 * collections to DTO lists and flattens the parent and child classes to their ids. Displayed
 * indexes are delegated to DisplayedIndexDtoConverter, so their names get translated.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentClassAssociationDtoConverter {
    @Autowired
    private DisplayedIndexDtoConverter displayedIndexDtoConverter;
    
    public DocumentClassAssociationDto fromEntity(DocumentClassAssociation documentClassAssociation) {
        // Associated indexes use the static AssociatedIndexesDto.fromEntity, which needs no
        // injected service. The list keeps the source collection's iteration order.
        List<AssociatedIndexesDto> associatedIndexes = documentClassAssociation.getAssociatedIndexes().stream().map(i -> AssociatedIndexesDto.fromEntity(i))
                .collect(Collectors.toList());
        // Displayed child indexes need the injected converter, because each name lookup goes
        // through DocumentClassService.
        List<DisplayedIndexDto> displayedIndexes = documentClassAssociation.getDisplayedChildIndexes().stream()
                .map(i -> displayedIndexDtoConverter.fromEntity(i)).collect(Collectors.toList());
        return DocumentClassAssociationDto.builder()
                .id(documentClassAssociation.getId())
                .parentClassId(documentClassAssociation.getParentClass().getId())
                .childClassId(documentClassAssociation.getChildClass().getId())
                .associatedIndexes(associatedIndexes)
                .displayedIndexes(displayedIndexes)
                .separator(documentClassAssociation.getSeparator())
                .build();
    }
}
