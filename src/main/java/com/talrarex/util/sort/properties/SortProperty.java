/*
 * Contract for a sort key: property path, column number and default direction.
 */
package com.talrarex.util.sort.properties;

import com.valdador.pwfl.search.SortDirection;

public interface SortProperty {
    public String getProperty();
    public Integer getColumnNumber();
    public SortDirection getDefaultSortOrder();
}
