/*
 * Mutable carrier of a document upload's processing state and an optional message. The
 * one-argument constructor leaves the message null.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DocumentUploadStatus {

    DocumentUploadProcessingState processingState;
    String message;

    public DocumentUploadStatus(DocumentUploadProcessingState processingState) {
        this.processingState = processingState;
    }
}
