/*
 * Writes the model as comma-separated text: a header record of column names, then one record per
 * row index built from every column's value at that index, in column order.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.stereotype.Service;

@Service
public class CsvExportService implements AbstractExportService {

    @Override
    @SneakyThrows
    public void export(ExportModel model, OutputStream outputStream) {
        List<ExportColumn> columns = model.getColumns();
        LinkedList<String> columnNames = columns.stream()
                .map(ExportColumn::getName)
                .collect(Collectors.toCollection(LinkedList::new));
        // The writer uses the platform default charset; closing the printer at the end of the
        // block also closes the writer and the caller's stream.
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(outputStream),
                CSVFormat.DEFAULT.withHeader(columnNames.toArray(new String[0])))) {

            // The first column's size sets the record count, so a column shorter than it fails
            // with IndexOutOfBoundsException.
            int rowsSize = columns.get(0).getRows().size();
            for (int i = 0; i < rowsSize; i++) {
                int index = i;
                List<String> row = model.getColumns().stream()
                        .map(column -> column.getRows().get(index).getValue())
                        .collect(Collectors.toCollection(LinkedList::new));
                try {
                    printer.printRecord(row);
                } catch (IOException ex) {
                    // The checked IOException from printRecord is rethrown unchecked;
                    // @SneakyThrows covers the ones from opening and closing the printer.
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    @Override
    public boolean supports(ExportExtension extension) {
        return extension == ExportExtension.CSV;
    }
}
