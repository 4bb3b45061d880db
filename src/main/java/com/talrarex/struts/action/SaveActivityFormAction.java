/*
 * Saves the submitted values of an activity form and then shows the same activity again by running
 * ProcesActivityAction with its activity and process ids. The DynaActionForm must provide lines,
 * activityId and processId, and WfActivityManager performs the save for the session user. Any
 * Throwable, including a failed save, is logged and reported through the systemMessage forward
 * with its message as the request attribute.
 */
package com.talrarex.struts.action;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.struts.form.VariableListForm;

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
 * Akcja odpowiedzialna za zapisywanie formatki zadania
 * 
 *
 */
public class SaveActivityFormAction extends Action {
    
    /**
     * Log Apache Log4j
     */
    public static Logger log = Logger.getLogger(SaveActivityFormAction.class);
    
    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            log.trace("******************** SaveActivityFormAction ********************");

            //  Getting HttpSession
            HttpSession session = request.getSession(false);
            
            //  Checking, whether session on server still exists
            if (null == session || session.getAttribute("username") == null) {
                // Without a session or a username, nothing is saved and the user goes to welcome.
                return mapping.findForward("welcome");
            }
            
            DynaActionForm varForm = (DynaActionForm) form;
            VariableListForm[] variableListForm = (VariableListForm[]) varForm.get("lines");
            String activityId = (String) varForm.get("activityId");
            String processKey = (String) varForm.get("processId");
            String sUserName = (String) session.getAttribute("username");
            // The manager gets the activity, process key, session user and submitted lines; the
            // null and false arguments are passed as they stand.
            WfActivityManager wfActivityManager = new WfActivityManager(activityId, processKey, sUserName, null, false, variableListForm);
            wfActivityManager.saveActivity();
            // auditSuccess is set before delegating, so the page rendered next can read it.
            request.setAttribute("auditSuccess", true);
            ProcesActivityAction procesActivityAction = new ProcesActivityAction();
            // These fields tell ProcesActivityAction which activity to display; the same mapping,
            // form and request are reused.
            procesActivityAction.initActivityId = activityId;
            procesActivityAction.initProcessId = processKey;
            return procesActivityAction.execute(mapping, form, request, response);
        } catch (Throwable th) {
            log.error(th.getMessage(), th);
            request.setAttribute("message", th.getMessage());
            return mapping.findForward("systemMessage");
        }
    }
}
