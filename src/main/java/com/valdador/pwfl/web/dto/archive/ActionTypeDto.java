/*
 * Read-only pairing of a display name with a DocumentHandlerTypes value; Jackson deserializes it
 * through the Lombok builder.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@Getter
public class ActionTypeDto {
    private String name;
    private DocumentHandlerTypes value;
}
