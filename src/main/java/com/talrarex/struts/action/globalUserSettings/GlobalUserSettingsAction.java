/*
 * Struts action that reads nothing from the form, request or response and forwards every call
 * straight to the globalUserSettings mapping, so any page content comes from that forward.
 */
package com.talrarex.struts.action.globalUserSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GlobalUserSettingsAction extends Action {

    public GlobalUserSettingsAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {


        return (mapping.findForward("globalUserSettings"));
    }
}
