/*
 * Shows the document classes for one process type. It reads procTypeId from the request, looks up
 * the type's document-class mode, loads the definition's document classes only when that mode is
 * "selected", and forwards to "showProcessDocumentClasses".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class ProcessDocumentClassAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(ProcessDocumentClassAction.class);

    @Transactional
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.info("******************************ProcessDocumentClassAction********************");
        String procTypeId = request.getParameter("procTypeId");
        DBManagement dbm = new DBManagement();
        // A null procTypeId is passed on unchanged to the lookup.
        String processDocClassType = dbm.GetProcessData(procTypeId, "", "processDocClassType");
        // An empty list is the default, so the view always receives a list even when no classes
        // are loaded.
        List<ProcessDocumentClass> processDocClasses = new ArrayList<ProcessDocumentClass>();

        // The constant is compared first, so a null mode from the lookup simply leaves the list
        // empty.
        if ("selected".equals(processDocClassType)) {
            processDocClasses = ServiceFactory.getProcessService().getProcessDefDocumentClasses(procTypeId);
        }

        // All three attributes are set on every path, including when the mode is not "selected".
        request.setAttribute("procTypeId", procTypeId);
        request.setAttribute("alProcessDocClasses", processDocClasses);
        request.setAttribute("processDocClassType", processDocClassType);

        return mapping.findForward("showProcessDocumentClasses");
    }

}
