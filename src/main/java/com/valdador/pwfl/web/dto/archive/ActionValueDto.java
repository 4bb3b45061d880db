/*
 * Read-only name and string value pair; Jackson deserializes it through the builder.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
public class ActionValueDto {
    private String name;
    private String value;
}
