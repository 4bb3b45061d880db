/*
 * Handles single sign-on login requests by turning the provider named in the request into an
 * authenticator from the injected registry and authorizing the user it authenticates. The current
 * session is dropped first, and only its stored redirect target is kept. On success the browser is
 * sent to that target. Every failure ends in one of two ways: a redirect to the provider's
 * configured failure URL, or a forward to the login page with the failed authorization response
 * serialized as JSON. Authentication failures are also written to the audit log.
 */
package com.valdador.pwfl.web.controller.api.security.sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.authorization.UserAuthorizationResponse;
import com.talrarex.servlet.authorization.UserAuthorizationServlet;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.web.support.UserAgentUtils;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Authenticates the user with a registered SSO provider, selected by the {@code provider} request parameter,
 * eg. {@code /authentication/sso/login?provider=...}
 */
@Controller
@RequestMapping(value = "/authentication/sso")
public class SsoAuthenticationController {

    private static final Logger log = LoggerFactory.getLogger(SsoAuthenticationController.class);
    /**
     * Shared across requests and used only to serialize the authorization response handed to the
     * login page.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;

    /**
     * Logs the user in by authenticating the request with the provider's authenticator and then
     * authorizing the resulting {@link com.valdador.pwfl.security.AuthenticationResult} with
     * {@link com.talrarex.servlet.authorization.UserAuthorizationServlet#authorizeUser}.
     * On success the user is redirected to the URL stored in the session (or the default view),
     * otherwise to the authenticator's failure URL or the login page.
     * 
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param session  {@link HttpSession}
     * @throws ServletException
     * @throws IOException
     */
    @RequestMapping(value = "login")
    @ResponseBody
    public void login(HttpServletRequest request, HttpServletResponse response, HttpSession session)
            throws ServletException, IOException {
        Date started = new Date();
        // Read before the invalidate below, because reading attributes from an invalidated session
        // throws IllegalStateException.
        String redirectUrl = (String) session.getAttribute("redirectUrl");
        // Drops any session that existed before authentication, so the logged-in user does not
        // inherit it.
        session.invalidate();
        AuthenticationResult authenticationResult = getAuthenticationResult(request);
        UserAuthorizationResponse authorizationResult;
        try {
            if (!authenticationResult.isSuccess()) {
                // The audit is written before the throw, so every failed authentication is logged
                // even though the catch block below also handles it.
                createAudit(request, authenticationResult, started);
            	// This exception is caught by the catch block below, which builds the failure
            	// response, so it never leaves the method.
            	throw new AuthenticationException();
            }
            authorizationResult = UserAuthorizationServlet.authorizeUser(request, response, authenticationResult);
            // When authorization returns without success and without throwing, no redirect happens
            // here; the servlet's own response falls through to the failure handling below.
            if (authorizationResult.getSuccess()) {
                if (StringUtils.isBlank(redirectUrl)) {
                    // A blank stored target, or a session that had none, falls back to this
                    // default view.
                    redirectUrl = "/ShowDefaultView.do";
                }
                response.sendRedirect(request.getContextPath() + redirectUrl);
                return;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The authenticator's own failure message takes priority; otherwise a localized
            // message is built from the provider parameter.
            String failureMessage = StringUtils.isNotBlank(authenticationResult.getFailureMessage())
                    ? authenticationResult.getFailureMessage()
                    : MessageHelper.getMessage("authentication.sso.failure",
                        new Object[] {request.getParameter("provider")});
            authorizationResult = UserAuthorizationResponse.builder()
                    .success(false)
                    .license(true)
                    .msg(failureMessage)
                    .build();
        }

        // If authentication failed, redirect user to an url specified in authenticator
        String failedAuthUrl = getAuthenticationFailedRedirectUrl(request);
        // getAuthenticator is looked up a second time here, so a blank or unregistered provider
        // yields an empty string and falls through to the login page.
        if (StringUtils.isNotBlank(failedAuthUrl)) {
            response.sendRedirect(request.getContextPath() + failedAuthUrl);
            return;
        }

        // No failed authentication url specified? Forward to the default login page.
        request.setAttribute("externalAuthorizationResult", mapper.writeValueAsString(authorizationResult));
        request.setAttribute("redirectUrl", "/LoginManual.do");
        request.getRequestDispatcher("/Login.do").forward(request, response);
    }

    /**
     * Never returns null: a missing authenticator becomes an unsuccessful result that carries the
     * provider name and a localized "not registered" message.
     */
    private AuthenticationResult getAuthenticationResult(HttpServletRequest request) {
        String provider = request.getParameter("provider");
        Authenticator authenticator = getAuthenticator(request);
        if (authenticator == null) {
            log.error("Provider {} has not been registered.", provider);
            return new AuthenticationResult(provider, false, null,
                MessageHelper.getMessage("authentication.sso.providerNotRegistered", new Object[] { provider }));
        }
        AuthenticationResult authenticationResult = authenticator.authenticate(request);
        // Overwrites whatever the authenticator set with the requested provider name, which the
        // audit later records as domainId.
        authenticationResult.setAuthenticator(provider);
        return authenticationResult;
    }

    /**
     * Returns null for a blank provider and also when the registry throws anything at all, so
     * callers treat registry errors like an unknown provider.
     */
    private Authenticator getAuthenticator(HttpServletRequest request) {
        String provider = request.getParameter("provider");
        try {
            if (StringUtils.isBlank(provider)) {
                log.error("Provider has not been specified in request.");
                return null;
            }
            return authenticatorRegistry.getAuthenticator(provider);
        } catch (Throwable e) {
            log.error("Could not authenticate with {}.", provider);
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private String getAuthenticationFailedRedirectUrl(HttpServletRequest request) {
        Authenticator authenticator = getAuthenticator(request);
        if (authenticator == null) {
            return "";
        }
        // The map may have no entry for this event; the caller's isNotBlank check treats that null
        // like an empty string.
        return authenticator.getRedirections().get(RedirectEvent.AUTHENTICATION_FAILED);
    }

    /**
     * Only called for failed authentication, so the success flag recorded below is false in every
     * shown call.
     */
    private void createAudit(HttpServletRequest request, AuthenticationResult authenticationResult, Date started) {
        Map<String, Object> params = new LinkedHashMap<>();
        String userName = authenticationResult.getUserName();
        // A null user name is stored as an empty string.
        params.put("username", userName == null ? "" : userName);
        params.put("domainId", authenticationResult.getAuthenticator());
        // User-agent entries are added last and would replace a username or domainId entry with
        // the same key.
        params.putAll(UserAgentUtils.resolveUserAgentAuditParams(request));
        ManualAuditBuilder.getInstance()
            .type(AuditTypes.AUDIT_AUTO_LOG_IN)
            .started(started)
            .stopped(new Date())
            .success(authenticationResult.isSuccess())
            .params(params)
            .ipAddress(StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN))
            .build()
            .log();
    }
}
