/*
 * Renders the process map view. After the login check it copies the package, process definition,
 * process, activity definition, activity and image size parameters unchanged into request
 * attributes. It adds whether a current-activity map is available, fixes the mode to
 * currentActivityMapMode and forwards to show.
 */
package com.talrarex.struts.action;

import com.talrarex.util.bpmn.BPMNController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowMapAction extends Action {
    public static Logger log = org.apache.log4j.Logger.getLogger(ShowMapAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.info("****************************** ShowMapAction ********************");

        HttpSession session = request.getSession(false);

        // With no session, or no username in it, the user goes to welcome before any parameter is
        // read.
        if ((session == null) || (session.getAttribute("username") == null)) {
            return mapping.findForward("welcome");
        }

        // Parameters are passed through as raw strings without parsing; a missing one is null, and
        // setAttribute with null leaves that attribute unset.
        String packageId = request.getParameter("packageId");
        String processDefId = request.getParameter("processDefId");
        String processId = request.getParameter("processId");
        String activityDefId = request.getParameter("activityDefId");
        String activityId = request.getParameter("activityId");
        String imageSize = request.getParameter("imageSize");

        request.setAttribute("packageId", packageId);
        request.setAttribute("processDefId", processDefId);
        request.setAttribute("processId", processId);
        request.setAttribute("activityDefId", activityDefId);
        request.setAttribute("activityId", activityId);
        request.setAttribute("imageSize", imageSize);
        // Availability comes from a static BPMNController call and does not depend on this
        // request's parameters.
        request.setAttribute("currentActivityMapAvailable", BPMNController.isCurrentActivityMapAvailable());
        request.setAttribute("pweMode", "currentActivityMapMode");

        return mapping.findForward("show");
    }

}
