/*
 * Entry point for exports: it prepends a numbered column to the model, then hands the model and
 * the stream to the first injected format service that accepts the requested extension.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.model.ExportRow;
import com.valdador.pwfl.export.service.internal.AbstractExportService;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportService {

    /**
     * Spring injects every bean implementing the interface; if more than one accepts the same
     * extension, list order decides which is used.
     */
    @Autowired
    private List<AbstractExportService> exportServices;

    public void export(ExportModel model, ExportExtension extension, OutputStream outputStream) {
        fillOrdinalNumberColumn(model);

        // With no matching service a bare RuntimeException is thrown, after the model has already
        // gained its numbered column.
        exportServices.stream()
                .filter(service -> service.supports(extension))
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .export(model, outputStream);
    }

    /**
     * The row count comes from the first column, so the model needs at least one column; with 3
     * rows the new column holds "1", "2", "3" under the localized "Lp" header.
     */
    private void fillOrdinalNumberColumn(ExportModel model) {
        int rowsLength = model.getColumns().get(0).getRows().size();
        List<ExportRow> ordinalRows = IntStream.range(1, rowsLength + 1)
                .mapToObj(index -> ExportRow.builder().value(String.valueOf(index)).build())
                .collect(Collectors.toList());
        // Copying means the insert at index 0 leaves the caller's original list untouched, but the
        // model itself still changes, so exporting it twice adds two numbered columns.
        List<ExportColumn> columns = new LinkedList<>(model.getColumns());
        columns.add(0, ExportColumn.builder().name(MessageHelper.getMessage("Lp")).rows(ordinalRows).build());
        model.setColumns(columns);
    }
}
