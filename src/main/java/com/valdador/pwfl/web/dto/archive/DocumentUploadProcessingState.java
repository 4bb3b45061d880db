/*
 * Names the three states reported for a document upload.
 */
package com.valdador.pwfl.web.dto.archive;

public enum DocumentUploadProcessingState {
    PROCESSING, FINISHED, ERROR
}
