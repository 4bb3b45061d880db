/*
 * Runs a report for the session user and fills the request for the "showResult" view. After a
 * permission check, a Jasper-type report is routed elsewhere. If it has no parameters, or only
 * parameters filled from the username, it goes to the parameter page for html or straight to
 * Jasper output for other types. Otherwise it goes to ShowReportParametersAction. Every other
 * report is built by ReportFactory from an SQL query or view id and run one page at a time, unless
 * it asks to show its filter form first. SQL or Hibernate failures and any other exception lead to
 * "showReportError" with different localized messages.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.util.ReportResult;
import com.talrarex.util.Tools;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportFactory;
import com.talrarex.util.reports.ReportPermissions;
import com.talrarex.util.reports.ReportResults;
import com.talrarex.util.reports.util.PageProperties;
import com.talrarex.util.reports.util._PageProperties;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.hibernate.HibernateException;

public class ReportCreateAction extends Action {

	public static Logger log = Logger.getLogger(ReportCreateAction.class);
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		I18NCustom customi18n = new I18NCustom(request);
		log.info("******************************ReportCreateAction********************");

		try {
			HttpSession session = null;
			String userName = null;

			if ((session = request.getSession(false)) == null || (userName = (String) session.getAttribute("username")) == null)
				return mapping.findForward("welcome");

			DynaActionForm reportDefinitionForm = (DynaActionForm) form;

			// Reads paging and sorting settings for this user from the request; the casts to
			// PageProperties below use them.
			_PageProperties properties = new _PageProperties(request, userName);

			String reportId = request.getParameter("reportId");

			// A missing type defaults to "html", which selects on-screen output in the Jasper
			// branch.
			String reportType = request.getParameter("reportType");
			if (reportType == null)
				reportType = "html";

			// Permission is checked before any report data is loaded; a refused user goes to
			// "welcome".
			if (!ReportPermissions.reportPermissions(userName, reportId))
				return mapping.findForward("welcome");

			DBManagement dbm = new DBManagement();

			ReportsTable reportTable = null;
			// With no reportId, reportTable stays null, the Jasper branch is skipped, and the
			// report is built from the form alone.
			if (!Tools.isNullOrEmpty(reportId)) {
				reportTable = dbm.getReport(reportId);
			}

			if (reportTable != null && reportTable.getReportType() != null
					&& reportTable.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) == 0) {
				ArrayList<ReportVariableTable> alReportVariable = (ArrayList) dbm.GetAllVariableInReport(reportId);
				// raport nie ma zadnych parametrow
				if (alReportVariable.size() == 0) {
					// For html the parameter page is shown even without parameters, but no
					// "params" attribute is set.
					if (reportType.equals("html")) {
						return mapping.findForward("showJasperRaportParams");
					} else {
						HashMap<String, String> hmParameters = new HashMap<String, String>();

						ShowJasperRaportResultAction showJasperRaportResultAction = new ShowJasperRaportResultAction();

						return showJasperRaportResultAction.createJasperReport(mapping, request, response,
								hmParameters);
					}
				}

				// Stays true only if every parameter's sortType is "username", ignoring case. Each
				// such parameter is mapped to the login: two parameters both marked "username"
				// both receive userName and no parameter screen appears. The first other parameter
				// ends the loop and leads to the full parameter screen.
				boolean bOnlyUserNameParam = true;

				HashMap<String, String> hmParameters = new HashMap<String, String>();
				for (ReportVariableTable param : alReportVariable) {
					// jesli wszystkie parametry sa ustawione tak, ze bedzie
					// brany login usera, to je wypelni i nie bedzie ekranu
					// z parametrami
					String sortType = param.getSortType();

					if (!sortType.equalsIgnoreCase("username")) {
						bOnlyUserNameParam = false;
						break;
					} else
						hmParameters.put(param.getName(), userName);
				}

				if (bOnlyUserNameParam) {
					if (reportType.equals("html")) {
						request.setAttribute("params", hmParameters);
						return mapping.findForward("showJasperRaportParams");
					} else {
						ShowJasperRaportResultAction showJasperRaportResultAction = new ShowJasperRaportResultAction();
						return showJasperRaportResultAction.createJasperReport(mapping, request, response,
								hmParameters);
					}
				} else {
					ShowReportParametersAction showReportParametersAction = new ShowReportParametersAction();
					return showReportParametersAction.execute(mapping, reportDefinitionForm, request, response);
				}
			}

			// The SQL query takes priority; the view id is used when the query is null or empty.
			String viewInfo = (String) reportDefinitionForm.get("sqlQuery");
			if (viewInfo == null || viewInfo.equals(""))
				viewInfo = (String) reportDefinitionForm.get("viewId");

			// Start time for the performance log entry written after execution.
			Date dt = new Date();
			Report report = new ReportFactory().make(reportId, userName, viewInfo, reportDefinitionForm);

			FilterVariableForm[] filter = report.filterVariables(null);

			ReportResults results;
			// When showFormOnResult is "true" or "on", ignoring case, the query is not run and an
			// empty result with 0 records is shown, so the filter form appears first.
			if (!("true".equalsIgnoreCase(report.showFormOnResult()) || "on".equalsIgnoreCase(report.showFormOnResult()))) {
				// jesli nie ma dodanego show filter
				ReportExecutor reportExecutor = new ReportExecutor(report);

				// Arguments are sort direction, sort column number as a string, row offset and
				// page size.
				results = reportExecutor.execute(((PageProperties) properties).addOrderType(),
						Integer.toString(((PageProperties) properties).addOrderColNr()),
						((PageProperties) properties).offset(), ((PageProperties) properties).pageSize());

				Date dt2 = new Date();
				// Logs the report name and elapsed milliseconds, separated by pipes.
				performanceLog.info("|Report|" + report.name() + "|" + (dt2.getTime() - dt.getTime()));
			} else {
				ArrayList<ReportResult> list = new ArrayList<ReportResult>(0);
				results = new ReportResults(list, 0);
			}

			ArrayList<ReportResult> resultsList = results.result();
			// Each variable's display name is used as a key for the custom translations and
			// replaced in place.
			for (ReportResult reportResult : resultsList) {
				for (ReportResult.AdvanceVariable variable : reportResult.getVariables())
					variable.setDisplayName(customi18n.getString(variable.getDisplayName()));
			}

			request.setAttribute("iPageSize", Integer.toString(((PageProperties) properties).pageSize()));
			request.setAttribute("alResult", results.result());
			// iMaxPageSize carries the total record count from results.records(), not a page size.
			request.setAttribute("iMaxPageSize", Integer.toString(results.records()));
			
			ReportService reportService = ServiceFactory.getReportService();
			// Ad hoc reports keep report.name(). Saved reports use the translated name, and a
			// non-numeric reportId makes Long.valueOf throw, which the generic handler reports.
			String reportName = StringUtils.isBlank(reportId)
					? report.name() : reportService.getReportTranslation(Long.valueOf(reportId),
							TranslatedFieldType.NAME);
			request.setAttribute("reportName", reportName);

			// The built report is kept in the session so it outlives this request.
			session.setAttribute("report", report);

			request.setAttribute("showForm", report.showFormOnResult());
			request.setAttribute("canFilter", report.canFilterResult());
			request.setAttribute("filter", filter);

			request.setAttribute("auditSuccess", true);

		} catch (SQLException | HibernateException e) {
			I18N oMessage = new I18N(request);
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", oMessage.getString("Wygenerowane_zapytanie_SQL_jest_niepoprawne"));
			return mapping.findForward("showReportError");
		} catch (Exception e) {
			I18N oMessage = new I18N(request);
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", oMessage.getString("Raport_zawiera_bledy"));
			return mapping.findForward("showReportError");
		}

		return mapping.findForward("showResult");
	}
}
