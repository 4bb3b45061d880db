/*
 * Collects the outcome of a system-parameter import in four lists: parameters added, overwritten,
 * not added and not overwritten.
 */
package com.valdador.pwfl.web.dto.administration;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class ImportResultDto {
    private List<SystemParameterExportDto> added;
    private List<SystemParameterExportDto> overwritten;
    private List<SystemParameterExportDto> notAdded;
    private List<SystemParameterExportDto> notOverwritten;

    /**
     * Starts each list empty so the importer can append to it without null checks.
     */
    public ImportResultDto() {
        this.overwritten = new LinkedList<>();
        this.added = new LinkedList<>();
        this.notAdded = new LinkedList<>();
        this.notOverwritten = new LinkedList<>();
    }
}
