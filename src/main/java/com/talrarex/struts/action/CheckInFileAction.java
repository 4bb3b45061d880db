/*
 * Turns a check-in request into a prepared form and the "checkInFile" forward. Visitors without an
 * existing session carrying "username" go to "welcome" instead. Otherwise the request parameters
 * for file, document, class, process, activity and return forward are copied into the
 * CheckInFileForm.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.CheckInFileForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckInFileAction extends Action
{

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        // Passing false means a missing session is not created, so an unauthenticated visitor
        // stays without one.
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null)
        {
            return mapping.findForward("welcome");
        }

        //pobran id wersji 
        String fileId = request.getParameter("fileId");
        String sDocumentId = request.getParameter("documentId");
        // Throws NumberFormatException when "documentId" is absent or not numeric, so the
        // parameter is required.
        Long documentId = new Long(sDocumentId);

        String sDocClassId = request.getParameter("classId");
        //ustawienie id do formularza
        CheckInFileForm checkInForm = (CheckInFileForm) form;
        // The same parse rule applies to "fileId"; class, process, activity and forward stay plain
        // strings and may be null.
        checkInForm.setFileId(Long.valueOf(fileId));
        checkInForm.setDocumentId(documentId);
        checkInForm.setDocclassId(sDocClassId);
        checkInForm.setProcessId(request.getParameter("processId"));
        checkInForm.setActivityId(request.getParameter("activityId"));
        checkInForm.setForward(request.getParameter("forward"));

        return mapping.findForward("checkInFile");
    }
}
