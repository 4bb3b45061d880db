/*
 * Struts action that aborts one activity of a workflow process for the logged-in user and then
 * renders the process search page. It loads the activity and its process. When the activity is the
 * only opened one in the process, it also requires full delete rights on the process definition
 * and records a failed process-abort audit if they are missing. The outcome is left as the session
 * attributes processaction and message plus an audit wrapper in the request. Every path except the
 * login redirect ends by delegating to AdvanceProcessSearchAction, which builds the forward.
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
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anulowanie zadania w procesie
 */
public class AbortActivityAction extends Action {
    
	private static final Logger log = LoggerFactory.getLogger(AbortActivityAction.class);

    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	log.info("******************************AbortActivityAction********************");
        HttpSession session = request.getSession(false);
        I18N oMessage = new I18N(request);
        
        // Dane do logu audytu
        String processId = "";
        // Declared before the try so their values survive into the catch block; activityName is
        // still empty there if the failure came before the activity was loaded.
        String procDefId = "";
        String processName = "";
        String packageId = "";
        
        String activityId = "";
        String activityName = "";
        // Holds only the two request ids, and the same map is used for both the success and the
        // failure activity-abort audit.
        Map<String, Object> activityAuditParams = new HashMap<>();
        try {
            String userName = session == null ? null : (String) session.getAttribute("username");
            // No session, or no username in it, means no logged-in user, so the welcome forward is
            // returned before any workflow call.
            if((session==null)||(userName==null)) {
                return mapping.findForward("welcome");
            }
            processId = request.getParameter("ProcessId");
            activityId = request.getParameter("ActivityId");
            
            activityAuditParams.put("ProcessId", processId);
            activityAuditParams.put("ActivityId", activityId);
            
            ActivityService activityService = ServiceFactory.getActivityService();
            ProcessService processService = ServiceFactory.getProcessService();
            Activity activity = activityService.getActivity(processId, activityId);
            I18Nxpdl xpdl = new I18Nxpdl(request);
            
            // The processDefinition relation is requested so that its definition id and package id
            // can be read below.
            com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[] {"processDefinition"});
            procDefId = process.getProcessDefinition().getProcessDefinitionId();
            packageId = process.getProcessDefinition().getPackageId();
            activityName = activity.getName();
            processName = process.getRawName();
            
            // Display name taken from the XPDL translations for this definition; only the success
            // message uses it.
            String realProcessName = Tools.getProcessName(xpdl, processName, procDefId);
            
            List<Activity> openedActivities = FinderFactory.getActivityFinder().findOpenedActivities(processId);
            
            /**
			 * Jesli jest to jedyna otwarta aktywnosc w procesie,
			 * to wymagane sa uprawnienia do anulowania calego procesu
			 * */
			if(openedActivities.size() == 1 && openedActivities.get(0).getActivityId().equals(activityId))
			{
				// Aborting the last opened activity needs the same right that AbortProcessAction
				// checks, namely delete on this process definition. With two opened activities, or
				// with one that is a different activity, this block is skipped.
				String strRight = RightTreeBuilder.builder().system().workflow().processes().
						delete().custom(procDefId).build();
				int wRight = Authorization.checkRight(strRight, userName, false, false); 
				// Only FULL passes; any other level returned by checkRight refuses the abort.
				if ( wRight != Authorization.FULL)
				{					
					log.info("Nie można anulować procesu z powodu braku uprawnień użytkownika");
					String message = MessageHelper.getMessage("Brak_uprawnien_aby_anulowac_proces");

					// These keys match the ones AbortProcessAction puts into its process-abort
					// audit, so both actions record a refusal the same way.
					Map<String, Object> params = new HashMap<>();
					params.put("ERROR_MESSAGE", message);
					params.put("processId", processId);
					params.put("package_name", packageId);
					params.put("processDefId", procDefId);
					params.put("process_name", processName);
					
					AuditWrapper auditWrapper = buildProcessAbortAudit(false, params);
					
					return getActionForwardUnsuccessful(mapping, form, request,
							response, session, message, auditWrapper);
				}
			}
            
            // Reached only when the rights check passed or did not apply.
            activityService.abort(processId, activityId);
            session.setAttribute("processaction", "success");
            session.setAttribute("message", oMessage.getString("Zadanie")+" "+activityName+" "+oMessage.getString("z_procesu")+" "+realProcessName+" "+oMessage.getString("zostalo_anulowane"));
            // auditSuccess is set only on this path; the failure paths store the audit without it.
            request.setAttribute("auditSuccess", true);
            request.setAttribute("audit", buildActivityAbortAudit(true, activityAuditParams));
        } catch (Exception e) {
        	log.warn("Exception:"+e.getLocalizedMessage());
            // Any failure from the lookups or the abort ends here, and the exception's localized
            // message is appended after the translated reason label.
            String message = oMessage.getString("Blad_anulowania_zadania")+" "+activityName+". "+oMessage.getString("Przyczyna")+":"+e.getLocalizedMessage();
            session.setAttribute("message", message);
           
            AuditWrapper auditWrapper = buildActivityAbortAudit(false, activityAuditParams);			
			return getActionForwardUnsuccessful(mapping, form, request,
					response, session, message, auditWrapper);
        }
        
        AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
        return advanceProcessSearchAction.execute(mapping, form, request, response);
    }


	/**
	 * Shared end of the failure paths: marks the session result as error, stores the message and
	 * the failed audit, then renders the search page just as the success path does.
	 */
	private ActionForward getActionForwardUnsuccessful(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response, HttpSession session, String message,
			AuditWrapper auditWrapper) {
		session.setAttribute("processaction", "error");
		session.setAttribute("message", message);
		request.setAttribute("audit", auditWrapper);
		
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}
	
	/**
	 * The two audit builders differ only in the audit type; the caller's map is passed through as
	 * the audit parameters.
	 */
	private AuditWrapper buildActivityAbortAudit(boolean success, Map<String, Object> params) {
		return AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_ABORT_ACTIVITY)
				.success(success)
				.params(params)
				.build();
	}
	
	private AuditWrapper buildProcessAbortAudit(boolean success, Map<String, Object> params) {
		return AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_ABORT_PROCESS)
				.success(success)
				.params(params)
				.build();
	}
}
