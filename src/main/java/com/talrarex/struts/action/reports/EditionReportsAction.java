/*
 * Loads a stored report by its "reportId" request parameter and prepares the edit form for it. For
 * Jasper reports, only the id, name, description and definition path are copied into the form.
 * Every other report is built by ReportFactory for the session user and filled into the form, and
 * then checkbox markup for two options and the report type are placed in the request. A missing
 * session goes to "disconnect", and any exception yields an HTTP 500 error.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportFactory;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class EditionReportsAction extends Action{
		
	public static Logger log = Logger.getLogger(EditionReportsAction.class);
	

	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		try {
	        //pobierz nazwe uzytkownika
			HttpSession session = request.getSession(false); 
			if(session == null || session.getAttribute("username")==null){ 
				return mapping.findForward("disconnect");
			}
			String sUserName = (String)session.getAttribute("username");
			
			DynaActionForm	reportDefinatiionForm = (DynaActionForm) form;
			String reportId = request.getParameter("reportId");
			
			DBManagement dbm = new DBManagement();
			ReportsTable reportTable = dbm.getReport(reportId);
			
			//obsluga raportu JasperReport
			if (reportTable.getReportType() != null &&
					reportTable.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER)==0){
				reportDefinatiionForm.set("reportId", reportTable.getId().toString());
				reportDefinatiionForm.set("reportName", reportTable.getReportName());
				reportDefinatiionForm.set("reportDescr", reportTable.getReportDescr());
				reportDefinatiionForm.set("reportDefinitionPath", reportTable.getReportDefinitionPath());
				request.setAttribute("reportId", reportTable.getId());
				return mapping.findForward("showJasperReportEdition");
			}
			
			Report report = new ReportFactory().make(reportId, sUserName);
			report.fulfill(reportDefinatiionForm);

			String canFilterResult = "";
			// Both "true" and "on" count as set, case-insensitively; the values produced here are
			// HTML attribute text, not booleans.
			if("true".equalsIgnoreCase(reportTable.getCanFilterResult()) || 
					"on".equalsIgnoreCase(reportTable.getCanFilterResult()) ){
				canFilterResult = "checked=\"checked\"";
			}
			
			String showFormOnResult = "";
			// The show-form option depends on filtering: with filtering off it is "disabled"
			// whatever its own flag says. For example, canFilterResult "ON" with showFormOnResult
			// "false" gives "checked=\"checked\"" and an empty string.
			if(StringUtils.isBlank(canFilterResult)){
				showFormOnResult = "disabled";
			}
			else{
				if("true".equalsIgnoreCase(reportTable.getShowFormOnResult()) || 
						"on".equalsIgnoreCase(reportTable.getShowFormOnResult()) ){
					showFormOnResult = "checked=\"checked\"";
				}
			}
			
			String sqlQuery = (String)reportDefinatiionForm.get("sqlQuery");
            // The type comes from the filled form, not the stored record: a blank or missing SQL
            // query means a view-based report, and anything else means an SQL report.
            String reportType = StringUtils.isBlank(sqlQuery) ? ReportsTable.REPORT_TYPE_VIEW : ReportsTable.REPORT_TYPE_SQL;
            reportDefinatiionForm.set("reportType",reportType);
            request.setAttribute("reportType",reportType);
            request.setAttribute("canFilterResult", canFilterResult);
            request.setAttribute("showFormOnResult", showFormOnResult);
            // Variable rows are published only for view reports, so the page gets
            // alReportVariables and VariableCount just in that case.
            if(ReportsTable.REPORT_TYPE_VIEW.equals(reportType)){
            	ReportVariableForm[]  ReportVariableFormList = (ReportVariableForm[])reportDefinatiionForm.get("variable");
            	request.setAttribute("alReportVariables", Arrays.asList(ReportVariableFormList));
            	request.setAttribute("VariableCount", ReportVariableFormList.length);
            }
            
            return mapping.findForward("showReportEdition");	
		}
		catch(Exception e) {
			 log.error("Exception:"+e.getLocalizedMessage(), e);
			 try {
				 response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			 } catch (Exception ex) {
				 log.error("Exception:"+ex.getLocalizedMessage(), ex);
			 }
		}	
		// Reached only after an exception; returning null tells Struts the response was already
		// handled by sendError.
		return null;
	}

}
