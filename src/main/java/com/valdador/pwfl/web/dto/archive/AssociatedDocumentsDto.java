/*
 * Mutable summary of one document class: its id, name, document count and displayed index
 * descriptions, with Lombok equality and toString.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AssociatedDocumentsDto {
    private Long documentClassId;
    private String documentClassName;
    private Integer documentsCount;
    private List<DisplayedIndexDto> displayedIndexes;
}
