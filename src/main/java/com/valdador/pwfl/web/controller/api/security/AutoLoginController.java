/*
 * Logs a user in from a token and config id passed as query parameters. It hands both to the
 * authenticator registered as "autologin" and passes the result to the shared user-authorization
 * servlet. On every outcome it forwards to /Login.do with a redirectUrl attribute. On failure it
 * also attaches a JSON failure message and invalidates any existing session. The returned status
 * is 401 for any failure and 200 on success.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.servlet.authorization.UserAuthorizationResponse;
import com.talrarex.servlet.authorization.UserAuthorizationServlet;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorRegistry;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AutoLoginController {

    private static final Logger log = LoggerFactory.getLogger(AutoLoginController.class);

    /**
     * Registry key used to look up the auto-login authenticator.
     */
    private final String AUTHENTICATOR_ID = "autologin";
    private final String FAILED_LOGIN_REDIRECT_PATH = "/LoginManual.do";

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;
    @Autowired
    private MessageHelperBean messageHelperBean;

    /**
     * Three separate failure points (no authenticator, an exception during authentication or
     * authorization, an unsuccessful authorization) all take the same failure path.
     */
    @RequestMapping(value = "autoLogin", method = RequestMethod.GET)
    public ResponseEntity<Void> autoLogin(@RequestParam String token, @RequestParam String configId,
                              HttpServletRequest request, HttpServletResponse response) {

        Authenticator autoLoginAuthenticator = authenticatorRegistry.getAuthenticator(AUTHENTICATOR_ID);

        if (Objects.isNull(autoLoginAuthenticator)) {
            log.warn("Auto login authenticator not found in registry");
            redirect(response, request, false);
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        // The authenticator receives only the request, so the token and config id travel to it as
        // request attributes.
        request.setAttribute("token", token);
        request.setAttribute("configId", configId);

        UserAuthorizationResponse authorizationResponse;

        try {
            AuthenticationResult authenticationResult = autoLoginAuthenticator.authenticate(request);
            // Tags the result as an auto-login before authorization, so the authorization step can
            // see which login type produced it.
            authenticationResult.setAuthenticator(AuthenticationInterceptor.LoginType.AUTOLOGIN.toString());
            authorizationResponse = UserAuthorizationServlet.authorizeUser(request, response, authenticationResult);
        } catch (Exception e) {
            log.warn("Auto login authentication failed", e);
            redirect(response, request, false);
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        if (!authorizationResponse.getSuccess()) {
            log.warn("Auto login authorization failed");
            redirect(response, request, false);
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        redirect(response, request, true);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Both outcomes currently resolve to the same path. Only the failure branch adds the error
     * message and ends the session. A server-side forward is used instead of a client redirect, so
     * the request attributes set here reach /Login.do. Exceptions from forwarding are logged and
     * swallowed.
     */
    private void redirect(HttpServletResponse response, HttpServletRequest request, boolean success) {
        try {
            String redirectUrl = "/LoginManual.do";
            if (!success) {
                redirectUrl = FAILED_LOGIN_REDIRECT_PATH;
                invalidateSessionAndShowErrorMessage(request);
            }

            request.setAttribute("redirectUrl", redirectUrl);
            request.getRequestDispatcher("/Login.do").forward(request, response);
        } catch (Exception e) {
            log.warn("Could not redirect after auto login", e);
        }
    }

    /**
     * The failure is serialised as a UserAuthorizationResponse with success false and a localised
     * message, under the attribute externalAuthorizationResult. getSession(false) never creates a
     * session, so invalidation happens only when one already exists.
     */
    private void invalidateSessionAndShowErrorMessage(HttpServletRequest request) throws JsonProcessingException {
        UserAuthorizationResponse failedAuthorization = UserAuthorizationResponse.builder()
                .success(false)
                .msg(messageHelperBean.getMessage("Autologowanie_nieudane"))
                .build();
        request.setAttribute("externalAuthorizationResult", objectMapper.writeValueAsString(failedAuthorization));
        if (Objects.nonNull(request.getSession(false))) {
            request.getSession(false).invalidate();
        }
    }
}
