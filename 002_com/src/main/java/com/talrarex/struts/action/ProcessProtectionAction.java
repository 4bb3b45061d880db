package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessProtectionAction extends Action{
    private static final Logger log = LoggerFactory.getLogger(ProcessProtectionAction.class);
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
        log.info("******************************ProcessProtectionAction********************");
        // procTypeId is copied as sent and is null when the parameter is absent. No session check
        // happens before the forward.
        request.setAttribute("procTypeId", request.getParameter("procTypeId"));
        return mapping.findForward("showProcessProtections");
    }
}
