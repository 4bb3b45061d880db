/*
 * Exposes administrative endpoints for OAuth2 connections: deleting one, creating the single
 * connection of a client-credentials client, and refreshing an existing connection's tokens. Each
 * handler starts with the full-administration check, and only deletion builds an audit record and
 * stores it on the request under "audit". Token work is handed to OAuth2Service, while the client
 * and connection services supply the records that are checked first.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/oauth/connections")
public class OAuth2ConnectionController {

    @Autowired
    private OAuth2ConnectionService oAuth2ConnectionService;

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    @Autowired
    private OAuth2Service oAuth2Service;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @ResponseBody
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> delete(@PathVariable Long id, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_OAUTH2_CONNECTION);
        // Params are set only after this check, so a failure recorded by the callback carries just
        // the audit type.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        auditBuilder.params(ImmutableMap.of("OAUTH2_CONNECTION_ID", id));
        try {
            OAuth2Connection oAuth2Connection = oAuth2ConnectionService.get(id);
            // A connection still in use is refused with 400 and a failure audit. Otherwise it is
            // deleted and a success audit is stored.
            if(oAuth2ConnectionService.isConnectionInUse(oAuth2Connection)) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }
            oAuth2ConnectionService.delete(oAuth2Connection);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // The failure audit is stored first, and the original exception still reaches the
            // caller.
            throw e;
        }
    }

    @RequestMapping(value = "", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> connect(@RequestParam Long clientId) {
        // Neither connect nor refresh builds an audit record, and the no-op callback records
        // nothing on the request.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        OAuth2Client client = oAuth2ClientService.get(clientId, "connections");
        // Only clients using CLIENT_CREDENTIALS can be connected here. Any other method gets 400
        // with a plain-text reason as the body.
        if(client.getAuthenticationMethod() != OAuth2AuthenticationMethod.CLIENT_CREDENTIALS) {
            return new ResponseEntity<>("Wrong client authentication method", HttpStatus.BAD_REQUEST);
        }
        // A client-credentials client may hold at most one connection, so a client whose loaded
        // connection list is not empty is refused with 400.
        if(client.getConnections().size() != 0) {
            return new ResponseEntity<>("This client can only have one connection", HttpStatus.BAD_REQUEST);
        }
        OAuth2Connection connection = oAuth2Service.addNewConnection(client);
        // The response body is the new connection entity itself, not a DTO.
        return new ResponseEntity<>(connection, HttpStatus.OK);
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> refreshConnection(@RequestParam Long connectionId) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        OAuth2Connection oAuth2Connection = oAuth2ConnectionService.get(connectionId);
        // The client is looked up from the connection's client id, so refresh applies the same
        // authentication-method rule as connect before any token work.
        OAuth2Client client = oAuth2ClientService.get(oAuth2Connection.getClientId());
        if(client.getAuthenticationMethod() != OAuth2AuthenticationMethod.CLIENT_CREDENTIALS) {
            return new ResponseEntity<>("Wrong client authentication method", HttpStatus.BAD_REQUEST);
        }
        oAuth2Service.refreshConnection(oAuth2Connection);
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
