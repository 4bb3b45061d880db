/*
 * Serializable bean of per-value search settings; Lombok generates accessors, field-by-field
 * equality, both constructors and a builder.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExtraValueSearchModelDto implements Serializable {

    private boolean showColumn;
    private boolean ignoreCase;
    private String sortDirection;
    /**
     * Boxed, so it stays null when unset, while the boolean flags default to false.
     */
    private Integer position;
    private boolean showFilter;
    private boolean disableFilter;

}
