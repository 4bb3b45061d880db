/*
 * Logs the user out and picks the follow-up page. If no session exists, it goes directly to the
 * "logManual" forward. Otherwise the username and SSO provider are read from the session before it
 * is invalidated. For an external provider whose authenticator defines a manual-logout
 * redirection, it sends a redirect under the context path; every other case ends at "logManual".
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LogoutAction extends Action {
    
    private static Logger log = Logger.getLogger(LogoutAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		log.debug("******************************LogoutAction********************");
		
		// false avoids creating a fresh session just to log it out.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return mapping.findForward("logManual");
		}

		String username = (String) session.getAttribute("username");

		log.debug("Wylogowywanie uzytkownika: " + username);
        // Read before invalidate(), because the servlet API throws IllegalStateException on
        // attribute access after invalidation.
        String ssoProvider = (String) session.getAttribute("ssoProvider");

		session.setAttribute("isManualLogout", true);
		session.invalidate();

		log.debug("Wylogowywanie użytkownika " + username + " przebieglo poprawnie");
		request.setAttribute("auditSuccess", true);
		 
        // A blank provider or the one excluded literal skips the provider-specific logout.
        if ( StringUtils.isNotBlank(ssoProvider) && !ssoProvider.equals("plusworkflow")) {
            AuthenticatorRegistry authenticatorRegistry = SpringContext.getBean(AuthenticatorRegistry.class);
            Authenticator authenticator = authenticatorRegistry.getAuthenticator(ssoProvider);
            String manualLogOutUrl = authenticator.getRedirections().get(RedirectEvent.MANUAL_LOGOUT);
            if (StringUtils.isNotBlank(manualLogOutUrl)) {
                // The response is already committed by sendRedirect, so the forward returned next
                // is looked up under an empty name rather than "logManual".
                response.sendRedirect(request.getContextPath() + authenticator.getRedirections().get(RedirectEvent.MANUAL_LOGOUT));
                return mapping.findForward("");
            }
		}
		return mapping.findForward("logManual");
	}
}
