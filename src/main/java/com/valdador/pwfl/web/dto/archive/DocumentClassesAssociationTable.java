/*
 * Flat row that holds every association detail as a single string rather than as typed lists, with
 * equality, hashing and toString based on its field values.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DocumentClassesAssociationTable {
    private String id;
    private String associatedIndexesTable;
    private String displayedIndexes;
    private String childClassName;
    private String separator;
}
