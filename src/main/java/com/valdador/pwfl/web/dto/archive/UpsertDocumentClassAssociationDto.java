/*
 * Mutable request data linking a parent and a child document class; it can be filled through the
 * builder, through the setters or through the no-args constructor.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UpsertDocumentClassAssociationDto {
    private Long id;
    private Long parentClassId;
    private Long childClassId;
    private List<AssociatedIndexesDto> associatedIndexes;
    private String separator;
    private List<DisplayedIndexDto> displayedIndexes;
}
