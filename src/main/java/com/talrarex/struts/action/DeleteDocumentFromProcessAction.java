/*
 * Detaches a stored document from one activity of a process and then runs the document-class
 * actions registered for the delete-from-process event, but only for a logged-in session. The
 * document is loaded by the numeric fileId request parameter. The outcome goes to the task
 * documents view through the auditSuccess request attribute. A request without a session holding
 * username goes to the welcome forward instead.
 */
package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action usuwający dokument (powiązanie) z danego procesu
 */
public class DeleteDocumentFromProcessAction extends Action
{
    
    public static Logger log = Logger.getLogger(DeleteDocumentFromProcessAction.class);
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        log.info("******************************DeleteDocumentFromProcessAction********************");
        // getSession(false) never creates a session, so an anonymous request yields null here and
        // takes the welcome branch.
        HttpSession session = request.getSession(false);
        List<ActivityVariable> alFiles;
        
        if (session != null && session.getAttribute("username") != null)
        {
            final String fileId = request.getParameter("fileId");
            final String activityId = request.getParameter("activityId");
            final String processId = request.getParameter("processId");
            
            alFiles = new ArrayList<ActivityVariable>();
            
            DocumentService ds = ServiceFactory.getDocumentService();
            // fileId is parsed before the try block, so a missing or non-numeric value raises
            // NumberFormatException out of execute rather than setting auditSuccess to false.
            WfDocument doc = ds.getDocument(new Long(fileId));
            
            DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
            boolean success = true;
            try
            {
                // Detaching runs first; if it throws, executeProcessActions is skipped and success
                // becomes false.
                ds.detachDocumentFromActivity(doc, processId, activityId);
                dcActionService.executeProcessActions(doc, DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS, processId,
                        activityId);
            }
            catch (Exception e)
            {
                log.error(e, e);
                success = false;
            }
            // alFiles is always an empty list here, so the view receives no file entries from this
            // action.
            request.setAttribute("alFiles", alFiles);
            request.setAttribute("message", "message");
            request.setAttribute("auditSuccess", success);
            return mapping.findForward("showNewDocumentsInTask");
        }
        else
        {
            return mapping.findForward("welcome");
        }
    }
}
