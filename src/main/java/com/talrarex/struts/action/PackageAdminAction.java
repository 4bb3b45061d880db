/*
 * Struts action that lets only logged-in users reach the package admin page. A request whose
 * existing session holds a "username" attribute is forwarded to "showPackageAdm", and any other
 * request goes to "welcome".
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
import org.enhydra.shark.api.client.wfbase.BaseException;

public class PackageAdminAction extends Action{

	public static Logger log = Logger.getLogger(PackageAdminAction.class);

	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse resp)
		throws BaseException
	{
		log.info("******************************PackageAdminAction********************");
		// getSession(false) never creates a session, so a visitor without one is treated as not
		// logged in rather than getting a new empty session.
		HttpSession session = req.getSession(false);
		if(session != null && session.getAttribute("username") != null ){
			
			return mapping.findForward("showPackageAdm");
			
		}else{
			//user nie jest zalogowany, przekieruj na stronę wejściową
			return mapping.findForward("welcome");
		}

	}

}
