package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDelegationsAction extends Action {

    private static final Logger log =         LoggerFactory.getLogger(UserDelegationsAction.class);


    /**
     * Always forwards to "showUserDelegation". The form and request are not read.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info("******************************UserDelegationsAction********************");  

        return (mapping.findForward("showUserDelegation"));
    }
    
}
