/*
 * Struts action that aborts a whole workflow process when the logged-in user holds full delete
 * rights on its process definition, then renders the process search page through
 * AdvanceProcessSearchAction. Success, refusal and failure each leave processaction and message in
 * the session and an audit wrapper in the request; auditSuccess is set only on success.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AbortProcessAction extends Action {
	public static Logger log = Logger.getLogger(AbortProcessAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		log.info("******************************AbortProcessAction********************");
		HttpSession session = request.getSession(false);
		I18N oMessage = new I18N(request);
		String processName = "";
		String realProcessName = "";
		String processId = "";
		String processDefId = "";
		String packageId = "";

		// Filled step by step as the process is loaded, so an audit written from the catch block
		// carries every value read before the failure.
		Map<String, Object> processAuditParams = new HashMap<>();
		try {
			// Without a logged-in user the welcome forward is returned and no audit is written.
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			String userName = (String) session.getAttribute("username");
			processId = request.getParameter("ProcessId");
			processAuditParams.put("processId", processId);
			
			ProcessService processService = ServiceFactory.getProcessService();
			com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,
					new String[] { "processDefinition" });
			processDefId = process.getProcessDefinition().getProcessDefinitionId();
			processAuditParams.put("processDefId", processDefId);
			packageId = process.getProcessDefinition().getPackageId();
			processAuditParams.put("package_name", packageId);
			processName = process.getRawName();
			processAuditParams.put("process_name", processName);

			I18Nxpdl xpdl = new I18Nxpdl(request);
			// Translated display name used in the success and failure messages; it is still empty
			// in the failure message if the error happened before this line.
			realProcessName = Tools.getProcessName(xpdl, processName, processDefId);
			
			// This is the same right AbortActivityAction demands when the last opened activity is
			// aborted; anything below FULL is refused.
			int rights = Authorization.checkRight(RightTreeBuilder.builder().system().workflow().processes().delete().custom(processDefId).build(), userName, false, false);
			if (rights == Authorization.FULL){
				processService.abort(processId, false);
				session.setAttribute("processaction", "success");
				session.setAttribute("message", oMessage.getString("Proces") + " " + realProcessName
						+ " " + oMessage.getString("zostal_anulowany"));
				request.setAttribute("auditSuccess", true);
				request.setAttribute("audit", buildAudit(true, processAuditParams));
			} else {
				session.setAttribute("processaction", "error");
				session.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_anulowac_proces"));
				// The refusal text goes both to the user and, under ERROR_MESSAGE, into the failed
				// audit.
				processAuditParams.put("ERROR_MESSAGE", MessageHelper.getMessage("Brak_uprawnien_aby_anulowac_proces"));
				request.setAttribute("audit", buildAudit(false, processAuditParams));
				log.info("Nie można anulować procesu z powodu braku uprawnień użytkownika");
			}
			
		} catch (Exception e) {
			log.warn("Exception:" + e.getLocalizedMessage());
			session.setAttribute("processaction", "error");
			session.setAttribute("message", oMessage.getString("Blad_anulowania_procesu") + " "
					+ realProcessName + ". " + oMessage.getString("Przyczyna") + ":"
					+ e.getLocalizedMessage());
			// The exception text is recorded in the audit next to whichever ids had been read
			// before the failure.
			processAuditParams.put("ERROR_MESSAGE", e.getLocalizedMessage());
			request.setAttribute("audit", buildAudit(false, processAuditParams));
		}
		// Every path except the login redirect, including errors, ends on the search page.
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}
	
	/**
	 * Every audit of this action has the type AUDIT_ABORT_PROCESS; only the success flag and the
	 * parameters vary.
	 */
	private AuditWrapper buildAudit(boolean success, Map<String, Object> params) {
		return AuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESS).success(success).params(params).build();
	}

}
