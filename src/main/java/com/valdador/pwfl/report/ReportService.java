package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import org.springframework.stereotype.Service;

/**
 * Stored reports as users see them.
 */
@Service
public class ReportService {

	/**
	 * The shown name or description of the report: reports have no translations, so this is the stored text
	 * (null for an unknown report).
	 */
	public String getReportTranslation(Long reportId, TranslatedFieldType fieldType) {
		ReportsTable report = TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(ReportsTable.class, reportId);
		});
		if (report == null) {
			return null;
		}
		return fieldType == TranslatedFieldType.DESCRIPTION ? report.getReportDescr() : report.getReportName();
	}
}
