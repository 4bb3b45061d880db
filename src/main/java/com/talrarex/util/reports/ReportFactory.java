package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.view.View;
import com.valdador.pwfl.report.exception.ReportNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.DynaActionForm;

/**
 * Builds reports: stored ones from their rows (pm_reports, pm_reportvariables and the view they use), and
 * reports run straight from the report definition form.
 */
public class ReportFactory {

	private final DBManagement dbm = new DBManagement();

	/**
	 * The stored report, run by the given user.
	 */
	public Report make(String reportId, String userName) {
		ReportsTable table = load(reportId);
		return new Report(reportId, userName, table.getReportName(), table.getReportDescr(),
				table.getShowFormOnResult(), table.getCanFilterResult(), table.getViewId(), sqlOfView(table.getViewId()),
				storedVariables(reportId));
	}

	/**
	 * A report of the definition form: viewInfo is the form's SQL query or, without one, its view id. The form's
	 * named variables are the columns; a stored report (reportId) gives its header and, when the form names no
	 * column or no source, its own.
	 */
	public Report make(String reportId, String userName, String viewInfo, DynaActionForm form) {
		ReportsTable table = StringUtils.isBlank(reportId) ? null : load(reportId);
		if (table != null && StringUtils.isBlank(viewInfo)) {
			return make(reportId, userName);
		}
		if (StringUtils.isBlank(viewInfo)) {
			throw new IllegalArgumentException("The report has neither a view nor an SQL query");
		}

		Long viewId;
		String sqlQuery;
		if (StringUtils.isNumeric(viewInfo.trim())) {
			viewId = Long.valueOf(viewInfo.trim());
			sqlQuery = sqlOfView(viewId);
		} else {
			viewId = table == null ? null : table.getViewId();
			sqlQuery = viewInfo;
		}

		List<ReportVariableForm> variables = new ArrayList<ReportVariableForm>();
		ReportVariableForm[] formVariables = (ReportVariableForm[]) form.get("variable");
		if (formVariables != null) {
			for (ReportVariableForm variable : formVariables) {
				if (variable != null && StringUtils.isNotBlank(variable.getName())) {
					variables.add(Report.copy(variable));
				}
			}
		}
		if (variables.isEmpty() && table != null) {
			variables = storedVariables(reportId);
		}

		if (table != null) {
			return new Report(reportId, userName, table.getReportName(), table.getReportDescr(),
					table.getShowFormOnResult(), table.getCanFilterResult(), viewId, sqlQuery, variables);
		}
		return new Report(null, userName, (String) form.get("reportName"), (String) form.get("reportDescr"),
				(String) form.get("showFormOnResult"), (String) form.get("canFilterResult"), viewId, sqlQuery, variables);
	}

	private ReportsTable load(String reportId) {
		ReportsTable table = dbm.getReport(reportId);
		if (table == null) {
			throw new ReportNotFoundException("No report with id " + reportId);
		}
		return table;
	}

	/** The query of an SQL view; null for a search view. */
	private String sqlOfView(Long viewId) {
		if (viewId == null) {
			return null;
		}
		UserSearchViewTable view = dbm.getUserSearchView(viewId.toString());
		return view != null && View.SQL_SOURCE.equals(view.getSource()) ? view.getValues() : null;
	}

	private List<ReportVariableForm> storedVariables(String reportId) {
		List<ReportVariableForm> variables = new ArrayList<ReportVariableForm>();
		for (ReportVariableTable row : dbm.GetAllVariableInReport(reportId)) {
			ReportVariableForm variable = new ReportVariableForm();
			variable.setName(row.getName());
			variable.setViewname(row.getViewname());
			variable.setSortType(row.getSortType());
			variable.setPosition(row.getPosition());
			variable.setActive(row.getActive());
			variable.setGrouped(row.getGrouped());
			variable.setSum(row.getSum());
			variable.setAvg(row.getAvg());
			variable.setMin(row.getMin());
			variable.setMax(row.getMax());
			variable.setCount(row.getCount());
			variables.add(variable);
		}
		return variables;
	}
}
