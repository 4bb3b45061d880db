/*
 * Shows the form for adding an email notification to a process type, passing the procTypeId
 * request parameter through to the view after a session check.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingNewProcessEmialNotificatonAction extends Action {
	public static Logger log = Logger.getLogger(AddingNewProcessEmialNotificatonAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		log.info("******************************AddingNewProcessEmialNotificatonAction********************");
		HttpSession session = request.getSession(false);
		// Without a session or username the user is sent to the welcome forward, not to the
		// disconnect forward used by the other actions in this package.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}

		String procTypeId = request.getParameter("procTypeId");

		// The value is not checked here; a missing parameter puts null into the request attribute.
		request.setAttribute("procTypeId", procTypeId);

		return mapping.findForward("showAddingNewProcessEmialNotificaton");
	}
}
