/*
 * Mutable holder pairing an archive file with a list of FileAction values. It offers getters and
 * setters, plus a constructor whose @ConstructorProperties names let bean tools bind both
 * properties by name.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.WfFile;

import java.beans.ConstructorProperties;
import java.util.List;

public class FileDto {

    private WfFile file;
    private List<FileAction> actions;

    public WfFile getFile() {
        return this.file;
    }

    public List<FileAction> getActions() {
        return this.actions;
    }

    public void setFile(final WfFile file) {
        this.file = file;
    }

    public void setActions(final List<FileAction> actions) {
        this.actions = actions;
    }

    @ConstructorProperties({"file", "actions"})
    public FileDto(final WfFile file, final List<FileAction> actions) {
        this.file = file;
        this.actions = actions;
    }
}
