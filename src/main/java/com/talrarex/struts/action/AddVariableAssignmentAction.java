/*
 * Records a replacement entry for one variable of a process definition and redisplays the
 * process's replacement list. The process definition id, variable name and information type come
 * from VariableAssignmentForm. ReplacementService is asked whether that triple already exists and
 * saves a new Replacement only when it does not. Each outcome (added, duplicate or failure) puts a
 * message, its type and the list reloaded by ReplaceVariablesAction.getReplacements on the
 * request, then goes to "replaceVariables".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.VariableAssignmentForm;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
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

public class AddVariableAssignmentAction extends Action {
    private static final Logger log = LoggerFactory.getLogger(AddVariableAssignmentAction.class);


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession(false);
        // Without a session or its "username" attribute the request goes to "disconnect".
        if (session != null && session.getAttribute("username") != null) {
            VariableAssignmentForm variableAssignmentForm = (VariableAssignmentForm) form;
            
            String processDefId = variableAssignmentForm.getProcessDefId();
            String variableId = variableAssignmentForm.getVariableName();
            // Enum valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException here, before the try block, so the exception leaves
            // execute.
            UserInfoType type = UserInfoType.valueOf(variableAssignmentForm.getInformationType());
            
            ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
            
            String messageType = "success";
            String message = "";

            // Set before branching so every outcome keeps the process id for the page.
            request.setAttribute("procTypeId", processDefId);
            
            // A null lookup means the triple is new; an existing entry leads to the warning
            // branch, and nothing is saved.
            if (replacementService.getReplacement(processDefId,variableId,type)==null) {
                try {
                    Replacement replacement = Replacement.builder()
                        .processDefId(processDefId)
                        .variableId(variableId)
                        .type(type)
                        .build();
                    replacementService.save(replacement);
                    message = MessageHelper.getMessage("changeuser.replacement.adding.success");
                    // The list is reloaded after save, so the new replacement is included.
                    request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
                    request.setAttribute("message", message);
                    request.setAttribute("messageType", messageType);      
                    return mapping.findForward("replaceVariables");
                    
                } catch (Exception ex) {
                    // Any exception from building, saving or the success steps is logged and
                    // turned into an error message; the list is reloaded so the page still shows
                    // the stored entries.
                    log.error("Error during adding replacement", ex);
                    message = MessageHelper.getMessage("changeuser.replacement.adding.error");
                    messageType = "error";
                    request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
                    request.setAttribute("message", message);
                    request.setAttribute("messageType", messageType);
                    return mapping.findForward("replaceVariables");
                }
            } else {
                request.setAttribute("processVariables", ReplaceVariablesAction.getReplacements(processDefId));
                message = MessageHelper.getMessage("changeuser.replacement.adding.warning");
                messageType = "warning";
                request.setAttribute("message", message);
                request.setAttribute("messageType", messageType);
                return mapping.findForward("replaceVariables");   
            }

        } else {
            return mapping.findForward("disconnect");
        }

    }
    
    
}
