/*
 * Each constant binds a column number to a dotted property path and a default SortDirection, which
 * the SortProperty getters return unchanged.
 */
package com.talrarex.util.sort.properties;

import com.valdador.pwfl.search.SortDirection;

public enum SubstitutionSortProperty implements SortProperty {
    /**
     * Column -1 lies outside the 0 to 5 range of the other constants and reuses the property and
     * direction of START_DATE.
     */
    DEFAULT(-1, "lStartDate", SortDirection.DESC),
    PROCESS(0, "processDefId", SortDirection.ASC),
    ROLE(1, "substituted.userName", SortDirection.ASC),
    SUBSTITUTED_NAME(2, "substituted.firstName", SortDirection.ASC),
    SUBSTITUTE_NAME(3, "substitute.firstName", SortDirection.ASC),
    START_DATE(4, "lStartDate", SortDirection.DESC),
    FINISH_DATE(5, "lFinishDate", SortDirection.DESC);
    
    private String sortProperty;
    private Integer columnNumber;
    private SortDirection order;
    
    /**
     * The int column number is autoboxed into the Integer field.
     */
    private SubstitutionSortProperty(int columnNumber, String property, SortDirection order) {
        this.columnNumber = columnNumber;
        this.sortProperty = property;
        this.order = order;
    }

    @Override
    public String getProperty() {
        return sortProperty;
    }
    
    @Override
    public Integer getColumnNumber() {
        return columnNumber;
    }
    
    @Override
    public SortDirection getDefaultSortOrder() {
        return order;
    }
}
