/*
 * Finds the stored report by id, fails with ReportNotFoundException when it is absent, and
 * branches on report type. JasperReports templates are compiled and filled over a database
 * connection of their own and written by the Jasper exporter for the extension. All other reports
 * are run through ReportExecutor for the current user and handed to ExportService as columns of
 * display values.
 */
package com.valdador.pwfl.report.export;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportFactory;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Exports the whole result of a stored report, run for the current user, as a CSV, Excel or PDF file.
 */
@Service
public class ReportExportService {

	/**
	 * Report variables whose sort type matches this, ignoring case, receive the current user's
	 * login as their value.
	 */
	private static final String USERNAME_PARAMETER = "username";

	@Autowired
	private ExportService exportService;

	/**
	 * Reports on a view or an SQL query go through the export service, column by column; JasperReports reports
	 * are filled from their template, with the user's login as the value of their USERNAME parameters.
	 */
	public void exportReport(Long reportId, ExportExtension extension, OutputStream outputStream) throws IOException {
		String id = String.valueOf(reportId);
		ReportsTable table = new DBManagement().getReport(id);
		if (table == null) {
			throw new ReportNotFoundException("No report with id " + reportId);
		}
		String userName = UserContext.current().name();
		if (ReportsTable.REPORT_TYPE_JASPER.equals(table.getReportType())) {
			exportJasperReport(table, userName, extension, outputStream);
			return;
		}

		Report report = new ReportFactory().make(id, userName);
		List<ReportResult> rows;
		try {
			rows = new ReportExecutor(report).execute("", "", 0, 0).result();
		} catch (SQLException e) {
			// The SQLException is rethrown as the unchecked ServiceException, keeping its message.
			throw new ServiceException(e.getMessage(), e);
		}
		// A report without a name is exported under the title "raport".
		String title = StringUtils.defaultIfBlank(report.name(), "raport");
		I18NCustom translations = new I18NCustom(LocaleContextHolder.getLocale());
		List<ExportColumn> columns = new ArrayList<ExportColumn>();
		// With no rows there is no header to read, so one empty column named by the title is
		// exported instead.
		if (rows.isEmpty()) {
			columns.add(ExportColumn.builder().name(title).rows(new ArrayList<>()).build());
		} else {
			// Column count and names come from the first row, and every row is read by the same
			// index: column 2 takes getVariables().get(2) of each row, so all rows must list their
			// variables in the same order.
			List<ReportResult.AdvanceVariable> header = rows.get(0).getVariables();
			for (int i = 0; i < header.size(); i++) {
				// index copies i because the lambda needs an effectively final value.
				int index = i;
				// Header display names are looked up in I18NCustom for the request locale.
				columns.add(ExportColumnBuilder.create().name(translations.getString(header.get(i).getDisplayName()))
						.data(rows).by(row -> row.getVariables().get(index).getDisplayValue()).build());
			}
		}
		exportService.export(ExportModel.builder().title(title).columns(columns).build(), extension, outputStream);
	}

	private void exportJasperReport(ReportsTable table, String userName, ExportExtension extension,
			OutputStream outputStream) throws IOException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (ReportVariableTable parameter : new DBManagement().GetAllVariableInReport(String.valueOf(table.getId()))) {
			// Only these variables get values; other template parameters are left to the
			// template's defaults.
			if (USERNAME_PARAMETER.equalsIgnoreCase(parameter.getSortType())) {
				parameters.put(parameter.getName(), userName);
			}
		}
		// The connection is closed in the finally block whether compiling, filling or exporting
		// fails.
		Connection connection = DBManagement.ConnectToDB();
		try {
			// The template is compiled from its stored path on every export.
			JasperReport jasperReport = JasperCompileManager.compileReport(table.getReportDefinitionPath());
			JasperPrint print = JasperFillManager.fillReport(jasperReport, parameters, connection);
			// PDF and EXCEL have their own exporters; any other extension falls to the CSV
			// exporter, which writes UTF-8.
			switch (extension) {
			case PDF:
				JasperExportManager.exportReportToPdfStream(print, outputStream);
				break;
			case EXCEL:
				JRXlsxExporter xlsx = new JRXlsxExporter();
				xlsx.setExporterInput(new SimpleExporterInput(print));
				xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
				xlsx.exportReport();
				break;
			default:
				JRCsvExporter csv = new JRCsvExporter();
				csv.setExporterInput(new SimpleExporterInput(print));
				csv.setExporterOutput(new SimpleWriterExporterOutput(outputStream, "UTF-8"));
				csv.exportReport();
			}
		} catch (JRException e) {
			throw new ServiceException(e.getMessage(), e);
		} finally {
			DBManagement.CloseConnection(connection);
		}
		// The stream is flushed only when the export finished without an exception.
		outputStream.flush();
	}
}
