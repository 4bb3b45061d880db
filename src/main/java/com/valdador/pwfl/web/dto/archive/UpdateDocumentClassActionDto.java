/*
 * Read-only request data for updating an action on a document class; Jackson deserializes it
 * through the Lombok builder.
 */
package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Builder
@Jacksonized
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class UpdateDocumentClassActionDto {

    private Long id;
    private String name;
    private ActionSourceDto source;
    private Boolean invokeForNewVersion;
    private ActionTypeDto type;
    private ActionValueDto value;
    private Map<String, String> mappings;
    private Long documentClassId;

}
