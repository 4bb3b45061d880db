/*
 * Converts document class associations between entities and DTOs, and builds the association
 * summaries shown for a single document. An association links a parent class to a child class
 * through pairs of matching indexes, and it lists which child indexes to display. Building an
 * entity loads both classes with their indexes and points every index pair and displayed index
 * back at the association. Building a DTO adds translated class and index names from
 * DocumentClassService. The parent-side and child-side summaries count the associated documents
 * through DocumentClassAssociationService and choose which indexes to show.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DisplayedIndex;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.dto.archive.AssociatedDocumentsDto;
import com.valdador.pwfl.web.dto.archive.AssociatedIndexesDto;
import com.valdador.pwfl.web.dto.archive.DisplayedIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassAssociationDto;
import com.valdador.pwfl.web.dto.archive.DocumentDto;
import com.valdador.pwfl.web.dto.archive.UpsertDocumentClassAssociationDto;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentClassAssociationMapper {

    @Autowired
    private DocumentClassService documentClassService;

    /**
     * Used both to resolve displayed indexes by id and to list all indexes of a class for the
     * child-side fallback.
     */
    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;

    @Autowired
    private DocumentClassAssociationService documentClassAssociationService;

    /**
     * Both classes are loaded with "indexes" requested, because mapAssociatedIndexesFromDto
     * searches their index collections. The association is built before its lists so that each
     * AssociatedIndexes and DisplayedIndex can reference it. The DTO's associatedIndexes and
     * displayedIndexes lists must not be null, since they are streamed directly.
     */
    public DocumentClassAssociation toDocumentClassAssociation(UpsertDocumentClassAssociationDto documentClassAssociationDto) {
        DocumentClass parentClass = documentClassService.get(documentClassAssociationDto.getParentClassId(), new String[]{"indexes"});
        DocumentClass childClass = documentClassService.get(documentClassAssociationDto.getChildClassId(), new String[]{"indexes"});

        DocumentClassAssociation documentClassAssociation = DocumentClassAssociation.builder().id(documentClassAssociationDto.getId())
                .parentClass(parentClass).childClass(childClass).separator(documentClassAssociationDto.getSeparator()).build();

        List<AssociatedIndexes> associatedIndexes = documentClassAssociationDto.getAssociatedIndexes().stream().map(
                (dto) -> mapAssociatedIndexesFromDto(dto, parentClass, childClass, documentClassAssociation))
                .collect(Collectors.toList());
        List<DisplayedIndex> displayedIndexes = documentClassAssociationDto.getDisplayedIndexes().stream().map(
                (dto) -> toDisplayedIndex(dto, documentClassAssociation)).collect(Collectors.toList());
        documentClassAssociation.setAssociatedIndexes(associatedIndexes);
        documentClassAssociation.setDisplayedChildIndexes(displayedIndexes);

        return documentClassAssociation;
    }

    /**
     * The same conversion as toUpsertDocumentClassAssociationDto, plus the translated parent and
     * child class names. It costs one translation lookup per class and one per displayed index.
     */
    public DocumentClassAssociationDto toDocumentClassAssociationDto(DocumentClassAssociation documentClassAssociation) {
        List<AssociatedIndexesDto> associatedIndexes = documentClassAssociation.getAssociatedIndexes().stream().map(
                AssociatedIndexesDto::fromEntity)
                .collect(Collectors.toList());

        List<DisplayedIndexDto> displayedIndexes = documentClassAssociation.getDisplayedChildIndexes().stream().map(
                this::toDisplayedIndexDto)
                .collect(Collectors.toList());

        String translatedParentClassName = documentClassService
                .getDocumentClassTranslation(documentClassAssociation.getParentClass().getId(), TranslatedFieldType.NAME);

        String translatedChildClassName = documentClassService
                .getDocumentClassTranslation(documentClassAssociation.getChildClass().getId(), TranslatedFieldType.NAME);

        return DocumentClassAssociationDto.builder()
                .id(documentClassAssociation.getId())
                .parentClassId(documentClassAssociation.getParentClass().getId())
                .parentClassName(translatedParentClassName)
                .childClassId(documentClassAssociation.getChildClass().getId())
                .childClassName(translatedChildClassName)
                .associatedIndexes(associatedIndexes)
                .displayedIndexes(displayedIndexes)
                .separator(documentClassAssociation.getSeparator()).build();
    }

    public UpsertDocumentClassAssociationDto toUpsertDocumentClassAssociationDto(DocumentClassAssociation documentClassAssociation) {
        List<AssociatedIndexesDto> associatedIndexes = documentClassAssociation.getAssociatedIndexes().stream().map(
                AssociatedIndexesDto::fromEntity)
                .collect(Collectors.toList());

        List<DisplayedIndexDto> displayedIndexes = documentClassAssociation.getDisplayedChildIndexes().stream().map(
                this::toDisplayedIndexDto)
                .collect(Collectors.toList());

        return UpsertDocumentClassAssociationDto.builder()
                .id(documentClassAssociation.getId())
                .parentClassId(documentClassAssociation.getParentClass().getId())
                .childClassId(documentClassAssociation.getChildClass().getId())
                .associatedIndexes(associatedIndexes)
                .displayedIndexes(displayedIndexes)
                .separator(documentClassAssociation.getSeparator()).build();
    }

    /**
     * Seen from a parent document, the associated class is the association's child class. The
     * count is the total of getAssociatedDocumentsFromClass with all four optional filters null,
     * narrowed to int. The columns are the association's configured displayed child indexes.
     */
    public AssociatedDocumentsDto getParentSideAssociatedDocumentsDto(DocumentClassAssociation association, Long documentId,
            Long parentDocumentClassId, String userName) {
        Long associatedDocumentClassId = association.getChildClass().getId();
        int documentsCount = (int) documentClassAssociationService
                .getAssociatedDocumentsFromClass(parentDocumentClassId, documentId, associatedDocumentClassId, null, null, null, null,
                        userName)
                .getTotal();
        String associatedDocumentClassName = documentClassService
                .getDocumentClassTranslation(associatedDocumentClassId, TranslatedFieldType.NAME);
        final List<DisplayedIndexDto> displayedIndexes = association.getDisplayedChildIndexes().stream()
                .map(displayedIndex -> toDisplayedIndexDto(displayedIndex)).collect(Collectors.toList());
        return AssociatedDocumentsDto.builder().documentClassId(associatedDocumentClassId)
                .documentClassName(associatedDocumentClassName).documentsCount(documentsCount)
                .displayedIndexes(displayedIndexes).build();
    }

    /**
     * Seen from a child document, the associated class is the association's parent class. The
     * documents are counted the same way as on the parent side. parentDtos must not be null.
     */
    public AssociatedDocumentsDto getChildSideAssociatedDocumentsDto(DocumentClassAssociation association, Long documentId,
            Long childDocumentClassId, String userName, List<AssociatedDocumentsDto> parentDtos) {
        Long associatedDocumentClassId = association.getParentClass().getId();
        int documentsCount = (int) documentClassAssociationService
                .getAssociatedDocumentsFromClass(childDocumentClassId, documentId, associatedDocumentClassId, null, null, null, null,
                        userName)
                .getTotal();

        String associatedDocumentClassName = documentClassService
                .getDocumentClassTranslation(associatedDocumentClassId, TranslatedFieldType.NAME);

        Optional<AssociatedDocumentsDto> parentAssociatedDocumentsDtoOptional = parentDtos.stream()
                .filter(parentDto -> parentDto.getDocumentClassId().equals(associatedDocumentClassId)).findFirst();

        // Reuses the displayed indexes of the first parent-side summary for the same class, for
        // example one whose documentClassId is 5 when the parent class id is 5. If there is none,
        // it falls back to every index of that class in its own order, and those entries carry
        // null ids.
        List<DisplayedIndexDto> displayedIndexes;
        if (parentAssociatedDocumentsDtoOptional.isPresent()) {
            displayedIndexes = parentAssociatedDocumentsDtoOptional.get().getDisplayedIndexes();
        } else {
            displayedIndexes = documentClassIndexFinder.findByDocumentClass(associatedDocumentClassId).stream()
                    .map(index -> toDisplayedIndexDto(index))
                    .collect(Collectors.toList());
        }
        return AssociatedDocumentsDto.builder().documentClassId(associatedDocumentClassId)
                .documentClassName(associatedDocumentClassName).documentsCount(documentsCount)
                .displayedIndexes(displayedIndexes).build();
    }

    /**
     * Sets the associated count to the size of the full list of associated documents for the
     * document's class and file id. This needs wfDocument.getFile() to be non-null.
     */
    public DocumentDto toDocumentDto(WfDocument wfDocument, String userName) {
        DocumentDto dto = DocumentDto.fromDocument(wfDocument);
        int docCount = documentClassAssociationService
                .getAllAssociatedDocumentsForClass(wfDocument.getDocumentClassId(), wfDocument.getFile().getId(), userName).size();
        dto.setAssociatedDocumentsCount(docCount);
        return dto;
    }

    /**
     * findAny().get() throws NoSuchElementException when the DTO names an index id that is not
     * among the loaded indexes of that class. A pair therefore cannot cross into a third class.
     */
    private AssociatedIndexes mapAssociatedIndexesFromDto(AssociatedIndexesDto associatedIndextesDto, DocumentClass parentClass,
            DocumentClass childClass, DocumentClassAssociation documentClassAssociation) {
        final DocumentClassIndex parentClassIndex = parentClass.getIndexes().stream()
                .filter(index -> index.getId().equals(associatedIndextesDto.getParentIndexId())).findAny().get();
        final DocumentClassIndex childClassIndex = childClass.getIndexes().stream()
                .filter(index -> index.getId().equals(associatedIndextesDto.getChildIndexId())).findAny().get();
        return AssociatedIndexes.builder().id(associatedIndextesDto.getId())
                .parentIndex(parentClassIndex).childIndex(childClassIndex)
                .documentClassAssociation(documentClassAssociation).build();
    }

    /**
     * Resolves the index by id through the finder, not through the child class. The ordinal number
     * is taken from the DTO as given.
     */
    private DisplayedIndex toDisplayedIndex(DisplayedIndexDto displayedIndexDto, DocumentClassAssociation documentClassAssociation) {
        return DisplayedIndex.builder().id(displayedIndexDto.getId()).index(documentClassIndexFinder.get(displayedIndexDto.getIndexId()))
                .ordinalNumber(displayedIndexDto.getOrdinalNumber())
                .documentClassAssociation(documentClassAssociation).build();
    }

    /**
     * Builds a column entry for an index that has no stored DisplayedIndex row, so the id is null.
     * The ordinal comes from the index's orderId, which must not be null for intValue().
     */
    private DisplayedIndexDto toDisplayedIndexDto(DocumentClassIndex index) {
        return DisplayedIndexDto.builder()
                .id(null)
                .indexId(index.getId())
                .ordinalNumber(index.getOrderId().intValue())
                .indexName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME))
                .build();
    }

    /**
     * Builds an entry from a stored DisplayedIndex, keeping its row id and stored ordinal and
     * adding the translated index name.
     */
    private DisplayedIndexDto toDisplayedIndexDto(DisplayedIndex displayedIndex) {
        return DisplayedIndexDto.builder()
                .id(displayedIndex.getId())
                .indexId(displayedIndex.getIndex().getId())
                .ordinalNumber(displayedIndex.getOrdinalNumber())
                .indexName(documentClassService
                        .getDocumentClassIndexTranslation(displayedIndex.getIndex().getId(), TranslatedFieldType.NAME))
                .build();
    }

}
