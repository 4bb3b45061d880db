/*
 * Immutable description of one advanced-search result column, with overloaded constructors that
 * fill in defaults for the optional attributes.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;

import lombok.Data;

@Data
public final class AdvanceSearchResultColumnDto {

    private final String id;
    private final String columnHeader;
    private final String variableType;
    private final AdvanceSearchVariableType variableExtendedType;
    private final boolean isTableVariable;

    public AdvanceSearchResultColumnDto(String id, String columnHeader) {
        // Types the column with the name of Types.STRING, then delegates.
        this(id, columnHeader, Types.STRING.name());
    }

    public AdvanceSearchResultColumnDto(String id, String columnHeader, String variableType) {
        this.id = id;
        this.columnHeader = columnHeader;
        this.variableType = variableType;
        this.variableExtendedType = AdvanceSearchVariableType.NORMAL;
        // Without an explicit extended type, a column is a NORMAL, non-table variable.
        this.isTableVariable = false;
    }

    /**
     * Full form; variableType comes last here but third in the three-argument constructor, so
     * argument order differs between overloads.
     */
    public AdvanceSearchResultColumnDto(String id, String columnHeader,
                                        AdvanceSearchVariableType variableExtendedType,
                                        boolean isTableVariable,
                                        String variableType) {
        this.id = id;
        this.columnHeader = columnHeader;
        this.variableType = variableType;
        this.variableExtendedType = variableExtendedType;
        this.isTableVariable = isTableVariable;
    }
}
