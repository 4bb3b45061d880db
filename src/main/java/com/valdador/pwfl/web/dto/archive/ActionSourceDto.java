/*
 * Read-only record of a display name, a DocumentEventTypes value and its allowed action types;
 * Jackson deserializes it through the Lombok builder.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
public class ActionSourceDto {
    private String name;
    private DocumentEventTypes value;
    private List<ActionTypeDto> allowedActionTypes;
}
