/*
 * Names the three export formats, each carrying the file extension string its output uses, read
 * through getExtension.
 */
package com.valdador.pwfl.export.extension;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public enum ExportExtension {

    CSV("csv"),
    EXCEL("xlsx"),
    PDF("pdf");

    private String extension;

}
