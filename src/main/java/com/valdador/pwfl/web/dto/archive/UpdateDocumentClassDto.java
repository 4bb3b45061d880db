/*
 * Immutable request data for updating a document class; Jackson deserializes it through the Lombok
 * builder.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.ExpirationType;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class UpdateDocumentClassDto {
    String name;
    String description;
    Long maxFileSizeMb;
    ExpirationType expirationType;
    String expiration;
    Long directoryId;
    /**
     * These primitive flags default to false when the builder or the JSON leaves them out.
     */
    boolean indexing;
    boolean encoding;
    CipherAlgorithm cipherAlgorithm;
    Long keyLength;
    boolean compressing;
    String logicalConnection;
    String iconName;
    String iconColor;
}
