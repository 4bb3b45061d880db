/*
 * A named column that holds its cells top to bottom as an ordered list of rows, checked once when
 * the builder creates it.
 */
package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import org.springframework.util.Assert;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class ExportColumn {

    String name;
    List<ExportRow> rows;

    /**
     * Assert.isTrue throws IllegalArgumentException for a null name, a null list or any row with a
     * null value; the list is stored as given, not copied.
     */
    @Builder
    private ExportColumn(String name, List<ExportRow> rows) {
        Assert.isTrue(name != null);
        Assert.isTrue(rows != null);
        Assert.isTrue(!rows.stream().anyMatch(row -> row.getValue() == null));

        this.name = name;
        this.rows = rows;
    }

    public String getName() {
        return name;
    }

    public List<ExportRow> getRows() {
        return rows;
    }
}
