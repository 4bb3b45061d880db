/*
 * Loads every report the session user can see, private ones first and then public ones, swaps each
 * report's name and description for the report service's translation, and hands the combined list
 * to the "showReportList" view. Requests with no session or no "username" attribute go to
 * "welcome". Any exception is logged and answered with an HTTP 500 error.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetReportListAction extends Action {

	public static Logger log=Logger.getLogger(GetReportListAction.class);
	
	public ActionForward execute(  ActionMapping mapping,
			 ActionForm form,
			 HttpServletRequest request,
			 HttpServletResponse response) {
	   	log.info("******************************GetReportListAction********************");
	   	
		try
		{
			HttpSession session = null;
			String username = null;
							
			// getSession(false) never creates a session, and the short-circuit assignments leave
			// username unset when the session is missing.
			if ((session = request.getSession(false)) == null || (username = (String) session.getAttribute("username")) == null)
				return mapping.findForward("welcome");
									
			String source = request.getParameter("source");
			
			DBManagement dbm = new DBManagement();			
			ArrayList<ReportsTable> alPrivReports = dbm.GetAllReportsForUserWithType(username, "private");
			
			ArrayList<ReportsTable> alPubReports = dbm.GetAllReportsForUserWithType(username, "public");
			// From here alPrivReports holds both lists, with private reports first and public
			// reports after them, so the rest of the method works on the combined list.
			alPrivReports.addAll(alPubReports);
			
			ReportService reportService = ServiceFactory.getReportService();
			for (ReportsTable rep : alPrivReports) {
				rep.setReportName(reportService.getReportTranslation(rep.getId(), TranslatedFieldType.NAME));
				rep.setReportDescr(reportService.getReportTranslation(rep.getId(), TranslatedFieldType.DESCRIPTION));
			}
			
			for (ReportsTable rep : alPubReports) {
				rep.setReportName(reportService.getReportTranslation(rep.getId(), TranslatedFieldType.NAME));
				rep.setReportDescr(reportService.getReportTranslation(rep.getId(), TranslatedFieldType.DESCRIPTION));
			}
			
			// The view reads the merged, translated list under "alReports".
			request.setAttribute("alReports", alPrivReports);
						
			return mapping.findForward("showReportList");		
		}
		catch(Exception ex)
		{
        	log.error("Exception:"+ex.getLocalizedMessage(),ex);
        	try
        	{
        		// sendError commits the response, so execute must not return a forward after it.
        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The report list could not be loaded.");
        	}
        	catch(IOException ioe)
        	{
        		log.error("Exception:"+ioe.getLocalizedMessage(),ioe);
        	}
		}
		
		// Only reached after an exception; a null forward tells Struts the response has already
		// been written.
		return null;
	}
}
