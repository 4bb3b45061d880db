/*
 * Prepares the page for uploading a document from disk. It loads the document classes the
 * logged-in user may use, translates and sorts them, and passes them to "showAddingNewDocument"
 * along with the activity, process, redirect and message values from the request. The
 * "searchProcessesSource" parameter picks PROCESS or ARCHIVE as the upload source for the class
 * lookup in DocumentClassService. A Struts transaction token is saved just before forwarding.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingDocumentFromDiskAction extends Action {
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession(false);
        if ((session == null) || (session.getAttribute("username") == null)) {
            return mapping.findForward("disconnect");
        }
        I18NCustom customi18n = new I18NCustom(request);
        String sUserName = (String) session.getAttribute("username");
        String activityId = request.getParameter("activityId");
        String processId = request.getParameter("processId");
        String redirect = request.getParameter("redirect");
        String searchProcessesSourceParam = request.getParameter("searchProcessesSource");
        Boolean searchProcessesSource = false;

        // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes" select
        // ARCHIVE, as does a missing parameter.
        if (StringUtils.isNotEmpty(searchProcessesSourceParam)) {
            searchProcessesSource = Boolean.parseBoolean(searchProcessesSourceParam);
        }
        // Missing ids become empty strings, so the page receives "" rather than null.
        if (activityId == null) {
            activityId = "";
        }
        if (processId == null) {
            processId = "";
        }

        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        List<DocumentClass> classes = null;
        if (searchProcessesSource) {
            classes = dcs.getDocumentClassesForUser(sUserName, DocumentUploadSource.PROCESS);
        } else {
            classes = dcs.getDocumentClassesForUser(sUserName, DocumentUploadSource.ARCHIVE);
        }

        dcs.getDocumentClassesForUser(sUserName);
        //set i18nName
        for (DocumentClass documentClass : classes) {
            // Each class's name and description are replaced by their custom-translated text on
            // the returned objects.
            documentClass.setName(customi18n.getString(documentClass.getName()));
            documentClass.setDescription(customi18n.getString(documentClass.getDescription()));
        }
        //sorting
        classes.sort((DocumentClass docClass1, DocumentClass docClass2) -> docClass1.getName().compareToIgnoreCase(docClass2.getName()));

        request.setAttribute("activityId", activityId);
        request.setAttribute("processId", processId);

        // When the session holds a "message" attribute, the request's "message" parameter is
        // exposed and the session attribute is removed, so the message shows for one request only.
        Object showMessage = request.getSession().getAttribute("message");
        if (showMessage != null) {
            request.setAttribute("message", request.getParameter("message"));
            request.getSession().removeAttribute("message");
        }
        // messageType is copied on every call and is null when the parameter is absent.
        request.setAttribute("messageType", request.getParameter("messageType"));

        request.setAttribute("alDocClasses", classes);
        if (StringUtils.isNotEmpty(redirect)) {
            request.setAttribute("redirect", redirect);
        }
        request.setAttribute("searchProcessesSource", searchProcessesSource);
        // saveToken stores a new token in the session; the action that receives the form can
        // compare it to reject a repeated submit.
        saveToken(request);
        return mapping.findForward("showAddingNewDocument");
    }
}
