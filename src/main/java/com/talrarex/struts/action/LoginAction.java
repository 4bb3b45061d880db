/*
 * Handles the login entry point by first resolving where the user should land after logging in,
 * preferring a request attribute over a request parameter and falling back to a default view. A
 * session that already holds a username is redirected straight to that target. Otherwise, with
 * auto login enabled and no manual login requested, the browser is sent to the SSO login path
 * carrying the target. In all other cases it may redirect to the single authenticator's button
 * URL, or it fills request attributes with de-duplicated domains and authenticator buttons as JSON
 * and forwards to the "login" view.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class LoginAction extends Action {

    private static final Logger log = Logger.getLogger(LoginAction.class);
    private static final String LOGIN_URL = "/Login.do";
    private static final String LOGIN_MANUAL_URL = "/LoginManual.do";
    private static final String LOGOUT_URL = "/Logout.do";
    private static final String DEFAULT_LOGIN_REDIRECT = "/ShowUserDefaultView.do";
    /**
     * If the redirect attribute contains any of these paths (case-insensitive substring), it is
     * discarded, so that a successful login never lands back on a login or logout page.
     */
    private static final String[] excludedUrls = new String[]{
            LOGIN_URL,
            LOGIN_MANUAL_URL,
            LOGOUT_URL };
    /**
     * Shared instance, used only to turn the button list into a JSON string for the view.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Looked up from the Spring context once, when this action instance is constructed.
     */
    private AuthenticatorRegistry authenticatorRegistry = SpringContext.getBean(AuthenticatorRegistry.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.trace("******************** LoginAction ********************");

        String originalRedirectUrl = (String) request.getAttribute("redirectUrl");
        String originalRedirectUrlParam = request.getParameter("redirectUrl");
        // The attribute wins over the parameter, and the parameter is used only if it passes
        // isLocalRedirectUrl; for example, attribute "/Login.do" with parameter "/Tasks.do"
        // resolves to "/Tasks.do".
        String redirectUrl = getValidRedirectUrl(originalRedirectUrl, originalRedirectUrlParam);
        if (isAuthenticated(request)) {
            log.info(String.format("Użytkownik jest zalogowany. Następuje przekierowanie do strony: %s", redirectUrl));
            request.setAttribute("auditSuccess", true);
            // The true flag makes this a client-side redirect rather than a server forward.
            return new ActionForward(redirectUrl, true);
        } else {
            log.debug("Ustawiony adres przekierowania po zalogowaniu: " + redirectUrl);
            request.setAttribute("redirectUrl", redirectUrl);
            boolean autoLogin = SystemProperties.getBoolean(DefinedSystemParameter.AUTO_LOGIN);
            // Manual login is detected from the mapping (/LoginManual.do) or the request attribute, never from the parameter.
            boolean isLoginManual = LOGIN_MANUAL_URL.equals(mapping.getPath() + ".do")
                    || originalRedirectUrl != null && originalRedirectUrl.toUpperCase().contains(LOGIN_MANUAL_URL.toUpperCase());
            if (autoLogin && !isLoginManual) {
                log.info("Użytkownk ma włączone logowanie automatyczne. Po przekierowaniu nastąpi próba zalogowania automatycznego.");
                // Builds "/sso/login.do?redirectUrl=<target>"; encode() percent-encodes the
                // target, so a space in it becomes %20.
                UriComponents uri = UriComponentsBuilder.newInstance()
                        .path("/sso/login.do")
                        .queryParam("redirectUrl", redirectUrl)
                        .build().encode();
                return new ActionForward(uri.toUriString(), true);
            } else {
                log.info("Użytkownk ma wyłączone logowanie automatyczne lub wywołano akcję \"LoginManual.do\". Przeprowadzone zostanie logowanie manualne.");
                request.setAttribute("showAutoLogin", autoLogin);
                List<Authenticator> authenticators = authenticatorRegistry.getAllAuthenticators();
                if (authenticators.size() > 0) {
                    // Kept in the session as well, because the button redirect below leaves this
                    // request and its attributes behind.
                    request.getSession().setAttribute("redirectUrl", redirectUrl);
                    Optional<AuthenticationButton> button = getDefaultAuthenticationButton(authenticators, isLoginManual);
                    // A POST button cannot be reached through a redirect, which the browser
                    // follows with GET, so that case falls through to rendering the login page.
                    if (button.isPresent() && button.get().getRedirectType() != SSORedirectType.POST) {
                        return new ActionForward(button.get().getUrl(), true);
                    }
                }
                DBManagement dbm = new DBManagement(request);
                ArrayList<DomainTable> alDomains = dbm.GetAllDomains();
                HashMap<String, String> hmDomain = new HashMap<String, String>();
                ArrayList<DomainTable> alNewDomain = new ArrayList<DomainTable>();
                // Flag for the view, passed as the strings "TRUE"/"FALSE" rather than a boolean.
                if (alDomains == null || (alDomains.size() == 0)) {
                    request.setAttribute("setDomain", "FALSE");
                } else {
                    request.setAttribute("setDomain", "TRUE");
                }
                // Skip domains whose name was already added
                for (int i = 0; alDomains != null && i < alDomains.size(); i++) {
                    DomainTable domain = alDomains.get(i);
                    if (  !hmDomain.containsKey(domain.getDomainName()) ) {
                        alNewDomain.add(domain);
                        hmDomain.put(domain.getDomainName(), "true");
                    }
                }
                // Authenticators whose button definition throws produce null here and are dropped.
                List<AuthenticationButton> authenticationButtons = authenticators.stream()
                        .map(this::getAuthenticationButton)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                request.setAttribute("alDomains",alNewDomain);
                request.setAttribute("authenticationButtons", mapper.writeValueAsString(authenticationButtons));
                request.setAttribute("message", request.getParameter("message"));
                request.setAttribute("loginManual", isLoginManual);
                return mapping.findForward("login");
            }
        }
    }

    /**
     * getSession() creates a session if none exists; a new session has no username, so the result
     * is false.
     */
    private boolean isAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String username = (String) session.getAttribute("username");
        return !StringUtils.isEmpty(username);
    }

    /**
     * The attribute is returned unchanged unless it is blank or contains an excluded path, and in
     * both of those cases the local parameter or the default is used; e.g. attribute "/Logout.do"
     * with parameter "//host" gives "/ShowUserDefaultView.do".
     */
    private String getValidRedirectUrl(String redirectUrl, String redirectUrlParam) {
        if (StringUtils.isBlank(redirectUrl)) {
            if (StringUtils.isNotBlank(redirectUrlParam) && isLocalRedirectUrl(redirectUrlParam)) {
                return redirectUrlParam;
            } else {
                return DEFAULT_LOGIN_REDIRECT;
            }
        } else {
            // Returns on the first excluded path found; later entries are not checked.
            for (String excluded : excludedUrls) {
                if (redirectUrl.toUpperCase().contains(excluded.toUpperCase())) {
                    if (StringUtils.isNotBlank(redirectUrlParam) && isLocalRedirectUrl(redirectUrlParam)) {
                        return redirectUrlParam;
                    } else {
                        return DEFAULT_LOGIN_REDIRECT;
                    }
                }
            }
        }
        return redirectUrl;
    }

    /**
     * Accepts only a path with a single leading slash: "/Tasks.do" passes, while "//host" and
     * "/\host" fail, since browsers can read those as a different host, and so does any value
     * containing a control character such as a newline.
     */
    private boolean isLocalRedirectUrl(String url) {
        return url.startsWith("/")
                && !url.startsWith("//")
                && !url.startsWith("/\\")
                && url.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Present only when the login is not manual and exactly one authenticator exists; if its
     * button definition throws, the error is logged and empty is returned, so the login page is
     * shown instead.
     */
    private Optional<AuthenticationButton> getDefaultAuthenticationButton(List<Authenticator> authenticators, boolean isLoginManual) {
        if (!isLoginManual && authenticators.size() == 1) {
            try {
                return Optional.of(authenticators.get(0).authenticationButtonDefinition());
            } catch (Exception e) {
                log.error("Could not get authentication button from " + authenticators.get(0).getName());
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns null on failure so that the caller's nonNull filter can drop it.
     */
    private AuthenticationButton getAuthenticationButton(Authenticator authenticator) {
        try {
            return authenticator.authenticationButtonDefinition();
        } catch (Exception e) {
            log.error("Could not get authentication button from " + authenticator.getName());
            return null;
        }
    }
}
