/*
 * One cell value inside a column.
 */
package com.valdador.pwfl.export.model;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class ExportRow {

    String value;

    /**
     * A null value, including a builder field left unset, is stored as an empty string, so
     * getValue never returns null.
     */
    @Builder
    private ExportRow(String value) {
        this.value = StringUtils.defaultString(value);
    }

    public String getValue() {
        return value;
    }
}
