/*
 * Contract for each format writer: supports answers for one extension, and export writes the model
 * to the stream.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.OutputStream;

public interface AbstractExportService {

    void export(ExportModel model, OutputStream outputStream);

    boolean supports(ExportExtension extension);
}
