/*
 * Holds the name, value and two visibility flags of a document right condition type. It has no
 * setters, so instances are built through the Lombok builder generated on the package-private
 * constructor.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;

import lombok.Builder;

public class DocumentRightConditionTypeDto {

    private String name;
    private String value;
    private boolean indexVisible;
    private boolean comparisonVisible;

    @Builder
    @ConstructorProperties({"name", "value", "indexVisible", "comparisonVisible"})
    DocumentRightConditionTypeDto(final String name, final String value, final boolean indexVisible,
            final boolean comparisonVisible) {
        this.name = name;
        this.value = value;
        this.indexVisible = indexVisible;
        this.comparisonVisible = comparisonVisible;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isIndexVisible() {
        return this.indexVisible;
    }

    public boolean isComparisonVisible() {
        return this.comparisonVisible;
    }

}
