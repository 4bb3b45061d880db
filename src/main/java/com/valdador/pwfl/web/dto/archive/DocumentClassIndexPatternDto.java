/*
 * A search-and-replace rule of a document class index; @Jacksonized lets Jackson build it from
 * JSON through the builder.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DocumentClassIndexPatternDto {
    private Long id;
    private String pattern;
    private String replace;
    /**
     * Lombok names the boxed getter getIsRegex, and the value may be null.
     */
    private Boolean isRegex;
}
