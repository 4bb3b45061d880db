/*
 * Saves edits to a report definition submitted through a DynaActionForm, only for the user whose
 * name matches the stored report's owner. Success or failure is written into the request as
 * messageType plus a localized message and shown through the "showMessage" forward, while a
 * rejected user goes to "welcome".
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.reports.ReportSaver;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ChangeReportAction extends Action {
	
	public static Logger log = Logger.getLogger(ChangeReportAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		I18N oMessage = new I18N(request);
		
		try {
			
			DynaActionForm reportDefinitionForm = (DynaActionForm)form;
			// only the report's owner changes it
			HttpSession session = request.getSession(false);
			// The report is read before saving so that ownership is checked before any change is
			// written.
			ReportsTable report = new DBManagement().getReport((String) reportDefinitionForm.get("reportId"));
			if (session == null || session.getAttribute("username") == null
					|| report != null && !session.getAttribute("username").equals(report.getUserName())) {
				return mapping.findForward("welcome");
			}
			
			ReportSaver saver = new ReportSaver(reportDefinitionForm);
			saver.save();
			
			request.setAttribute("messageType","success");
			request.setAttribute("message", oMessage.getString("Zmieniono_raport").concat("."));
			request.setAttribute("reportId", reportDefinitionForm.get("reportId"));
		} catch (Throwable e) {
			// When the thrown exception wraps an SQLException, the database's own message is
			// logged and shown instead of the wrapper's.
			if (e.getCause() instanceof SQLException) {
				e = e.getCause();
			}
			log.error("Exception:"+e.getLocalizedMessage(), e);
			request.setAttribute("messageType","error");
			request.setAttribute("message", 
					oMessage.getString("Blad_zmiany_raportu").concat(": ").concat(String.valueOf(e.getLocalizedMessage())));
		}
		return mapping.findForward("showMessage");
	}

}
