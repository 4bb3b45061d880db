package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.ReportPermissions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Shows the parameter form of a Jasper report: one "variable" line per report parameter, in the order of the
 * database. Parameters of sort type USERNAME are filled with the logged user. The form posts to
 * ShowJasperRaportResultAction, which reads the lines up to the first one without a name.
 */
public class ShowReportParametersAction extends Action {

	public static Logger log = Logger.getLogger(ShowReportParametersAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		String userName;
		if (session == null || (userName = (String) session.getAttribute("username")) == null) {
			return mapping.findForward("welcome");
		}
		String reportId = request.getParameter("reportId");
		if (!ReportPermissions.reportPermissions(userName, reportId)) {
			return mapping.findForward("welcome");
		}

		ArrayList<ReportVariableTable> alReportVariables = new DBManagement().GetAllVariableInReport(reportId);
		// One more slot than parameters, so the reader stops at an empty line
		ReportVariableForm[] variables = new ReportVariableForm[alReportVariables.size() + 1];
		for (int i = 0; i < alReportVariables.size(); i++) {
			ReportVariableTable param = alReportVariables.get(i);
			ReportVariableForm variable = new ReportVariableForm();
			variable.setName(param.getName());
			variable.setViewname(param.getViewname());
			variable.setSortType(param.getSortType());
			variable.setPosition(param.getPosition());
			if ("USERNAME".equalsIgnoreCase(param.getSortType())) {
				variable.setValue(userName);
			}
			variables[i] = variable;
		}
		variables[alReportVariables.size()] = new ReportVariableForm();

		DynaActionForm reportDefinitionForm = (DynaActionForm) form;
		if (reportDefinitionForm != null) {
			reportDefinitionForm.getMap().put("variable", variables);
		}
		String reportType = request.getParameter("reportType");
		request.setAttribute("reportId", reportId);
		request.setAttribute("reportType", reportType != null ? reportType : "html");
		request.setAttribute("alReportVariables", alReportVariables);
		request.setAttribute("showParameters", "TRUE");
		return mapping.findForward("showJasperRaportParams");
	}
}
