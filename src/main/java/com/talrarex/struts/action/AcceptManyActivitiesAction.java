/*
 * Accepts a batch of workflow activities picked on a form for the logged-in user, then reuses the
 * advanced process search action to build the result page. Each form entry names one process and
 * one activity, and each is accepted in turn through its own WfActivityManager. Any error ends the
 * batch and forwards to the system message page with that error's text.
 */
package com.talrarex.struts.action;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.AcceptManyActivitiesForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.springframework.context.i18n.LocaleContextHolder;

public class AcceptManyActivitiesAction extends Action {
	
	public final static Logger LOG = Logger.getLogger(AcceptManyActivitiesAction.class);

    /**
     * This is the main action called from the Struts framework.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     * @return ActionForward instance describing where and how control should be forwarded.
     */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		LOG.trace("******************** AcceptManyActivitiesAction ********************");
		
        try {
            // Passing false means no new session is created, so a visitor without a session or
            // without a stored username is sent to the welcome page.
            HttpSession session = request.getSession(false);
            String username;
            
            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("welcome");
            }

            AcceptManyActivitiesForm acceptManyActivitiesForm = (AcceptManyActivitiesForm) form;
            
			String[] processIdActivityIdPairs = acceptManyActivitiesForm.getProcessActivityIds();		
			
			if ((processIdActivityIdPairs == null) || (processIdActivityIdPairs.length <= 0 )) {
				// A missing or empty selection is raised as an exception so that the catch below
				// shows its message on the system message page.
				throw new NullPointerException("Brak identyfikatorów [poroces;zadanie].");
			}
						
			String acceptButtonActionName = acceptManyActivitiesForm.getAcceptButtonActionName();		
			
			if (acceptButtonActionName == null) {
				throw new NullPointerException("Brak nazwy akcji przycisku akceptacji.");
			}
			
			// The session is known to be non-null here because of the guard at the top.
			username = (String) session.getAttribute("username");
			
			for (int i=0;i<processIdActivityIdPairs.length;i++) {				
				// Each entry has the form "processId;activityId", so "12;34" gives process "12"
				// and activity "34". An entry without a semicolon fails at index 1, and the catch
				// reports it like any other error.
				String[] processIdActivityIdPair = processIdActivityIdPairs[i].split(";");
				String processId = processIdActivityIdPair[0];
				String activityId = processIdActivityIdPair[1];
				
		        WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, username, acceptButtonActionName);

		        wfActivityManager.setIgnoreOwnership(true);
		        // XPDL texts are localised to the locale LocaleContextHolder holds for the current
		        // thread.
		        wfActivityManager.setXpdl(new I18Nxpdl(LocaleContextHolder.getLocale()));
				
		        // The loop stops at the first failure, and activities accepted before it are not
		        // undone by this method.
		        wfActivityManager.acceptActivity();
			}
			
			request.setAttribute("auditSuccess",true);
        }
        catch (Throwable th) {
        	LOG.error(th.getMessage(),th);
            request.setAttribute("message", th.getMessage());
            return mapping.findForward("systemMessage");       
        }
        
		// On success, a fresh AdvanceProcessSearchAction with an empty DynaActionForm renders the
		// response; the request still carries auditSuccess.
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, new DynaActionForm(), request, response);
        
	}
	
}
