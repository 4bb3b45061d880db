/*
 * Resumes one suspended workflow activity for a user who holds FULL "system" rights, then
 * re-renders the advanced process search. The ProcessId and ActivityId parameters locate the
 * activity in the Shark engine. Its process and activity names are translated through the XPDL
 * package for the status message. Success and error leave their outcome in the session attributes
 * processaction and message, while an activity that is not suspended is only logged. Every path
 * past the login and rights checks ends by delegating to AdvanceProcessSearchAction.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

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
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class ResumeActivityAction extends Action {
	public static Logger log = Logger.getLogger(ResumeActivityAction.class);
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ResumeActivityAction********************");

		HttpSession session = null;
		String sUserName = null;
		session = request.getSession(false);
		I18N oMessage = new I18N(request);
		
		// These start empty so the error message can be built even when the failure comes before
		// the names are resolved.
		String sProcessName = "";
		String sActivityName = "";
		
		try {
		    // Without a login the request goes straight to the welcome page, skipping the search
		    // re-render at the end.
		    if (session == null || session.getAttribute("username") == null) {
		    	return mapping.findForward("welcome");
		    }
		    
		    sUserName = (String) session.getAttribute("username");
		    // Only FULL rights on "system" may resume; PARTIAL is refused the same as no rights.
		    int rights = Authorization.checkRight("system",sUserName, false,false);
		    if (rights != Authorization.FULL) {
		    	log.info("Nie mo\u017cna przywrocic zadania z powodu braku uprawnie\u0144");
		    	return mapping.findForward("welcome");
			}
		    
		    String processId = request.getParameter("ProcessId");
			String activityId = request.getParameter("ActivityId");

			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
			sProcessName = wfActivity.container().name();
			I18Nxpdl xpdl = new I18Nxpdl(request);
			
			String procDefId = SharkFunctions.getProcessDefId(processId);
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
			
			// The engine's process name goes through Tools.getProcessName with the definition id.
			// The activity name is looked up by the XPDL key built from the package, process and
			// activity definition ids.
			sProcessName = Tools.getProcessName(xpdl, sProcessName, procDefId);
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
			sActivityName = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(activityDefId).getKey() ); 
			
			log.info( "Resuming activity:"+sActivityName+" in process:"+sProcessName );
			
			// Only a state beginning with "open.not_running.suspended" is resumed. Any other state
			// is logged and left unchanged, and no session message is set.
			if (wfActivity.state().startsWith("open.not_running.suspended")) {
				log.info("ResumeActivityActioning activity.");
				
				// Przywracanie zawieszonego zadania
				wfActivity.resume();
				
				session.setAttribute("processaction","success");
				session.setAttribute("message", oMessage.getString("Zadanie")+ " " + sActivityName+ " " +
						  oMessage.getString("z_procesu") + " " + sProcessName + " " + 
						  oMessage.getString("zostalo_przywrocone"));
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ProcessId", processId);
				params.put("ActivityId", activityId);
				
				// The activity is re-indexed after the state change, and the audit params name
				// both ids.
				ActivityIndexingWrapper.get().indexSync(processId, activityId, true);
				request.setAttribute("audit", AuditBuilder.getInstance().type(AuditTypes.AUDIT_RESUME_ACTIVITY)
												.success(true).params(params).build());
			}
			else {
				log.info("Nie mo\u017cna przywrocic zadania kt\u00f3re nie jest zawieszone.");
			}
		}
		catch (Exception e) {
			log.warn("Exception:"+e.getLocalizedMessage());
			
			// The session is non-null here, because the null case returned before any call that
			// can throw.
			session.setAttribute("processaction","error");
			session.setAttribute("message", oMessage.getString("Blad_przywracania_zadania") + " " +
						sActivityName + ". " + oMessage.getString("Przyczyna") +
						": " + e.getLocalizedMessage());
		}
		
		// Success, error and the not-suspended case all continue into AdvanceProcessSearchAction
		// with the same mapping, form and request.
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}

}
