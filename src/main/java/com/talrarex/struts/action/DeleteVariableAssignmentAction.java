/*
 * Struts action that deletes one replacement by id and redisplays the replacement list of a
 * process definition with a localized outcome message. It checks for a logged-in session, then
 * deletes through the ReplacementService from the Spring context. It then reloads the list and
 * forwards to the same view whether the delete worked or failed.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteVariableAssignmentAction extends Action
{    
	private static final Logger log = LoggerFactory.getLogger(DeleteVariableAssignmentAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form , HttpServletRequest request, HttpServletResponse response){
		String messageType = "success";
		String message = "";
        String processDefId =  request.getParameter("processDefId");
        Long replacementId = Long.valueOf(request.getParameter("replacementId"));
        // Passing false means no new session is created, so a visitor without one gets null here.
        HttpSession session = request.getSession(false);
        ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
        
        // A missing session or a session without a username counts as logged out and goes to the
        // disconnect forward before anything is deleted.
        if(session==null || session.getAttribute("username")==null){
        	return mapping.findForward("disconnect");
        }
        // Set before the try so the view gets the process id on both the success and the error
        // path.
        request.setAttribute("procTypeId", processDefId);
        try{
        	Replacement replacement = replacementService.get(replacementId);
        	replacementService.delete(replacement);
            
            message = MessageHelper.getMessage("changeuser.replacement.deleting.success");
            // Reloaded after the delete so the redisplayed list no longer holds the removed entry.
            request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));            
            request.setAttribute("message", message);
            request.setAttribute("messageType", messageType);
            return mapping.findForward("replaceVariables");
        }catch(Exception e){
        	log.error("Error during deleting replacement",e);
        	message = MessageHelper.getMessage("changeuser.replacement.deleting.error");
        	messageType = "error";
        	request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
        	request.setAttribute("message", message);
            request.setAttribute("messageType", messageType);
        	return mapping.findForward("replaceVariables");
        }       
    }

}
