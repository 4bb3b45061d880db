/*
 * Handles a request to preview a process definition: a logged-in user is forwarded to the BPMN
 * editor in preview mode for the procTypeId parameter, and anyone else is forwarded to the welcome
 * page.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessPreviewTabAction extends Action {
    public static Logger log = Logger.getLogger(ProcessPreviewTabAction.class); 

    public ProcessPreviewTabAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info("******************************ProcessPreviewTabAction********************");
        
        HttpSession session = request.getSession(false);
        if ((session != null) && (session.getAttribute("username") != null)){
            // The procTypeId parameter is passed on under the attribute name processDefId, and
            // pweMode selects the editor's preview mode.
            String processDefId = request.getParameter("procTypeId");
            request.setAttribute("processDefId", processDefId);
            request.setAttribute("pweMode", "processPreviewMode");
            return mapping.findForward("showBpmnEditor");

        }
        else{
            return mapping.findForward("welcome");
        }
        
    }
}
