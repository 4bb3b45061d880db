/*
 * Links a parent document class to a child class by id and name, with the associated and displayed
 * index lists and a separator string. It can be built through a builder, both constructors or
 * setters.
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
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class DocumentClassAssociationDto {

    private Long id;
    private Long parentClassId;
    private String parentClassName;
    private Long childClassId;
    private String childClassName;
    private List<AssociatedIndexesDto> associatedIndexes;
    private List<DisplayedIndexDto> displayedIndexes;
    private String separator;
}
