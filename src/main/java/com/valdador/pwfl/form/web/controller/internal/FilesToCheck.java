/*
 * Mutable holder that pairs a document class id with a list of file metadata entries; both fields
 * start null and are set only through the setters.
 */
package com.valdador.pwfl.form.web.controller.internal;

import java.util.List;

public class FilesToCheck {

    private Long documentClassId;
    private List<FileMetaData> files;

    public Long getDocumentClassId() { return documentClassId; }
    public List<FileMetaData> getFiles() {return files; }

    public void setDocumentClassId(Long documentClassId) { this.documentClassId = documentClassId; }
    public void setFiles(List<FileMetaData> files) { this.files = files; }
}
