package com.valdador.pwfl.web.dto.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Pairs a document event type with the handler types allowed for it.
 */
@Builder
@Getter
public class ActionSourceDto {
    private String name;
    private DocumentEventTypes value;
    private List<ActionTypeDto> allowedActionTypes;
}
