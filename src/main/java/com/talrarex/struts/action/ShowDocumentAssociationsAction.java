/*
 * Prepares the document-associations page: after the login check, it passes the decoded file id
 * and the document class id to the view as request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowDocumentAssociationsAction extends Action  {

    public static Logger log = Logger.getLogger(ShowDocumentAssociationsAction.class);

    /**
     * A request without a logged-in session goes to the login page. The Base64 fileId is decoded and
     * forwarded with docClassId unchanged.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.info("*********************ShowDocumentAssociationsAction******************");
        HttpSession session = request.getSession(false);
        // getSession(false) does not create a session, so a first request with no cookie also ends
        // here.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("disconnect");
        }
        String userName=(String) session.getAttribute("username");

        String fileId = null;
        String encodedFileId = request.getParameter("fileId");
        String docClassId = request.getParameter("docClassId");
        // The decoded text goes to the view as it is; this method does no check that it is a valid
        // or existing file id.
        fileId = Tools.decodeStringBase64(encodedFileId);
        request.setAttribute("fileId", fileId);
        request.setAttribute("docClassId", docClassId);
        return mapping.findForward("showAssociations");

    }

}
