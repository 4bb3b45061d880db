/*
 * Loads the report named by the form's reportId, overwrites its header from the form, points it at
 * a source, stores it and then replaces all its variable rows with the form's named variables. A
 * non-empty SQL query goes through the view from ViewFactory, whose save and populate both have
 * the database describe the query, so a refused query throws before changeReport and nothing is
 * stored. Without a query, a numeric viewId replaces the view. An old SQL view row is deleted once
 * the stored report points elsewhere.
 */
package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.talrarex.util.reports.view.ViewFactory;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.DynaActionForm;

/**
 * Stores the changes of a report made in the report definition form.
 */
public class ReportSaver {

	private final DynaActionForm form;

	public ReportSaver(DynaActionForm form) {
		this.form = form;
	}

	/**
	 * Stores the header, the source (a changed SQL query becomes a new SQL view of the report; a view id replaces
	 * the view) and the named variables of the form. A refused query throws an SQLException whose message is a
	 * list of message keys separated by ";".
	 */
	public void save() throws SQLException {
		String reportId = (String) form.get("reportId");
		DBManagement dbm = new DBManagement();
		ReportsTable report = dbm.getReport(reportId);
		if (report == null) {
			throw new ReportNotFoundException("No report with id " + reportId);
		}
		String reportName = StringUtils.trimToEmpty((String) form.get("reportName"));
		if (reportName.isEmpty()) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Prosze_wprowadzic_nazwe_raportu"));
		}
		report.setReportName(reportName);
		report.setReportDescr((String) form.get("reportDescr"));
		// The checkbox value is stored as the text of Report.isOn's result, not as the raw form
		// value.
		report.setShowFormOnResult(String.valueOf(Report.isOn((String) form.get("showFormOnResult"))));
		report.setCanFilterResult(String.valueOf(Report.isOn((String) form.get("canFilterResult"))));

		ReportVariableForm[] variables = (ReportVariableForm[]) form.get("variable");
		String sqlQuery = StringUtils.trimToEmpty((String) form.get("sqlQuery"));
		String viewId = StringUtils.trimToEmpty((String) form.get("viewId"));
		Long oldViewId = report.getViewId();
		UserSearchViewTable oldView = oldViewId == null ? null : dbm.getUserSearchView(oldViewId.toString());
		boolean oldViewIsSql = oldView != null && View.SQL_SOURCE.equals(oldView.getSource());

		if (!sqlQuery.isEmpty()) {
			View view = new ViewFactory().make(report.getUserName(), sqlQuery);
			// An unchanged query keeps the old view's id: old values "select a from t " trim to
			// the same text as the form's query, so no new view row is made.
			if (!oldViewIsSql || !sqlQuery.equals(StringUtils.trim(oldView.getValues()))) {
				report.setViewId(view.save(reportName));
			}
			if (variables != null) {
				// populate fills the blank slots of the form's own array, so the loop at the end
				// stores the query's columns as variables.
				view.populate(variables);
			}
		} else if (StringUtils.isNumeric(viewId)) {
			report.setViewId(Long.valueOf(viewId));
		}
		dbm.changeReport(report);
		// Deletion comes after changeReport so the stored report no longer refers to the row; if
		// view 12 was replaced by 15, row 12 is deleted. oldViewId is non-null whenever
		// oldViewIsSql is true.
		if (oldViewIsSql && !oldViewId.equals(report.getViewId())) {
			TransactionWrapper.get().doInHibernateTransaction(session -> {
				UserSearchViewTable stale = session.get(UserSearchViewTable.class, oldViewId);
				if (stale != null) {
					session.delete(stale);
				}
			});
		}

		// Every old row goes first; null entries and entries with a blank name are dropped, so a
		// null array leaves the report with no variables.
		dbm.deleteReportVariables(reportId);
		if (variables != null) {
			for (ReportVariableForm variable : variables) {
				if (variable != null && StringUtils.isNotBlank(variable.getName())) {
					dbm.addReportVariable(new ReportVariableTable(reportId, variable.getName(), variable.getViewname(),
							variable.getSortType(), variable.getPosition(), variable.getActive(), variable.getGrouped(),
							variable.getSum(), variable.getAvg(), variable.getMin(), variable.getMax(),
							variable.getCount()));
				}
			}
		}
	}
}
