/*
 * Builder-made, read-only value pairing an index id and a variable id with their translated names.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DocumentClassActionMappingDto {
    private Long indexId;
    private String variableId;
    private String translatedIndexName;
    private String translatedVariableName;
}
