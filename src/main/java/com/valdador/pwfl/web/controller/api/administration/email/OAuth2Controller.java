/*
 * Completes the browser side of an OAuth2 authorization-code flow for administrators: the provider
 * redirects here with a code, which is exchanged for tokens that are stored on a new or an
 * existing connection. Cookies sent with the request decide which case applies and give the email
 * for a new connection. Whatever the outcome, the user is sent back to the email configuration
 * section of the admin page. The result travels there in cookies and is also kept as one audit
 * record stored on the request under "audit".
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.email.oauth.OAuth2Response;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.time.Duration;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(value = "/oauth")
public class OAuth2Controller {

    private static final Logger log = LoggerFactory.getLogger(OAuth2Controller.class);

    @Autowired
    private OAuth2Service oAuth2Service;

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    @Autowired
    private OAuth2ConnectionService oAuth2ConnectionService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Each cookie is optional and binds as null when absent; only the code parameter is required.
     */
    @RequestMapping(value = "redirect", method = RequestMethod.GET)
    public RedirectView redirect(@RequestParam String code,
                                 @CookieValue(value = "oauth_client_id", required = false) Long clientId,
                                 @CookieValue(value = "oauth_email", required = false) String email,
                                 @CookieValue(value = "oauth_connection_id", required = false) Long connectionId,
                                 HttpServletResponse response, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_OAUTH2_REDIRECT);
        // A failure recorded during this check has no params, because the params builder is
        // created after it.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        ImmutableMap.Builder<String,Object> auditParamsBuilder = ImmutableMap.<String,Object>builder()
                .put("OAUTH2_REDIRECT_CLIENT_ID", Objects.toString(clientId, ""))
                .put("OAUTH2_REDIRECT_EMAIL", Objects.toString(email, ""))
                .put("OAUTH2_REDIRECT_CONNECTION_ID", Objects.toString(connectionId, ""));
        // Each path through the try or a catch overwrites both values, and the cookies and audit
        // below read the final ones.
        boolean success = true;
        String message = "";
        // The base URL of the current context path is used both for the default token redirect URL
        // and for the final admin page URL.
        String baseUrl = ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
        try {
            OAuth2Client oAuth2Client;
            OAuth2Connection oAuth2Connection;
            // a client id cookie means a new connection, otherwise an existing one is refreshed
            if(clientId != null) {
                oAuth2Client = oAuth2ClientService.get(clientId);
                // A new connection is only filled in here and is saved after the exchange
                // succeeds, so a failed exchange stores nothing.
                oAuth2Connection = new OAuth2Connection();
            } else {
                oAuth2Connection = oAuth2ConnectionService.get(connectionId);
                oAuth2Client = oAuth2ClientService.get(oAuth2Connection.getClientId());
            }
            String redirectUrl;
            // A client's own non-blank redirect URL wins; otherwise the default is
            // <base>/api/oauth/redirect. The chosen value goes to the code exchange, where OAuth2
            // expects the same redirect URI that was used when the code was requested.
            if( StringUtils.isNotBlank(oAuth2Client.getRedirectUrl()) ){
                redirectUrl = oAuth2Client.getRedirectUrl();
            } else {
                redirectUrl = UriComponentsBuilder.fromHttpUrl(baseUrl)
                        .path("/api/oauth/redirect")
                        .build().toUriString();
            }
            log.info("Wymienianie kodu na access token");
            log.info("Email: "+email);
            log.info("Client id: "+oAuth2Client.getClientId());
            log.info("Scope: "+oAuth2Client.getScope());
            log.info("Authorization url: "+oAuth2Client.getAuthorizationUrl());
            log.info("Token url: "+oAuth2Client.getTokenUrl());
            log.info("Redirect url: "+redirectUrl);
            // This cookie is set before the exchange, so it is sent even when the exchange fails.
            setCookie("redirectClientId", oAuth2Client.getId().toString(), response);
            OAuth2Response oAuth2Response = oAuth2Service.exchangeCode(oAuth2Client, code, redirectUrl);
            // Token fields are copied before the branch so that both new and refreshed connections
            // receive them.
            updateConnectionFromResponse(oAuth2Connection, oAuth2Response);
            // For a new connection the client id and email from the cookies are attached only now
            // and the connection is saved. An existing connection keeps its own values and is
            // updated.
            if(clientId != null) {
                oAuth2Connection.setClientId(clientId);
                oAuth2Connection.setEmail(email);
                oAuth2ConnectionService.save(oAuth2Connection);
                message = "oauth_added_new_connection";
            } else {
                oAuth2ConnectionService.update(oAuth2Connection);
                message = "oauth_connection_refreshed";
            }
        } catch (HttpClientErrorException e) {
            success = false;
            message = "oauth_exchange_error";
            log.error("Błąd podczas redirectu", e);
            log.error(e.getResponseBodyAsString());
        } catch (Exception e) {
            success = false;
            message = "oauth_redirect_error";
            log.error("Błąd podczas redirectu", e);
        }
        // After the redirect these cookies report the outcome to the admin page; message always
        // holds one of the four keys set above.
        setCookie("redirectSuccess", String.valueOf(success), response);
        setCookie("tokenExchangeMessage", message, response);
        // Resolves to <base>/Admin.do?tab=configuration#emailconfiguration.
        String redirectUrl = UriComponentsBuilder.fromHttpUrl(baseUrl)
                .path("/Admin.do")
                .queryParam("tab", "configuration")
                .fragment("emailconfiguration")
                .build().toUriString();
        RedirectView redirectView = new RedirectView();
        redirectView.setUrl(redirectUrl);
        auditParamsBuilder.put("OAUTH2_REDIRECT_MESSAGE", message);
        auditBuilder.params(auditParamsBuilder.build());
        // A single audit record covers both outcomes: success(success) marks which one happened,
        // and the message key is added to its params.
        request.setAttribute("audit", auditBuilder.success(success).build());
        return redirectView;
    }

    /**
     * Cookies are scoped to the host of the current request and the root path, and they last one
     * day: Duration.ofDays(1).getSeconds() is 86400.
     */
    private void setCookie(String name, String value, HttpServletResponse response) {
        UriComponents uriComponents =  ServletUriComponentsBuilder.fromCurrentContextPath().build();
        String domain = uriComponents.getHost();
        Cookie cookie = new Cookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        cookie.setMaxAge((int) Duration.ofDays(1).getSeconds());
        response.addCookie(cookie);
    }

    /**
     * Copies the four token fields from the provider response as they are; expires takes
     * expires_in unchanged, without turning it into a point in time.
     */
    private void updateConnectionFromResponse(OAuth2Connection connection, OAuth2Response response) {
        connection.setAccessToken(response.getAccess_token());
        connection.setRefreshToken(response.getRefresh_token());
        connection.setScope(response.getScope());
        connection.setExpires(response.getExpires_in());
    }
}
