/*
 * Pairs the table being built with its chosen font, passed between the PDF steps.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.Font;
import com.lowagie.text.Table;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class PdfExportContext {

    private Table table;
    private Font smallFont;
}
