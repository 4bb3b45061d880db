/*
 * Holds the title and the ordered columns, which together are the whole input every format service
 * renders.
 */
package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class ExportModel {

    @Setter
    String title;
    @Setter
    List<ExportColumn> columns;

    /**
     * Rejects a null column list and a null, empty or whitespace-only title, then stores the title
     * trimmed, so "  Report " becomes "Report"; the setters skip these checks and the trim.
     */
    @Builder
    private ExportModel(String title, List<ExportColumn> columns) {
        Assert.isTrue(columns != null);
        Assert.isTrue(StringUtils.isNotBlank(title));

        this.title = title.trim();
        this.columns = columns;
    }

    public String getTitle() {
        return title;
    }

    public List<ExportColumn> getColumns() {
        return columns;
    }
}
