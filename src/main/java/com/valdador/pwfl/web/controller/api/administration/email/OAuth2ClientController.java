/*
 * Serves the administrative REST API for OAuth2 client records: listing, reading, creating,
 * updating and deleting clients, plus a paged list of one client's connections. Every handler
 * first calls the full-administration check. The handlers that change data also build an audit
 * record and store it on the request under the "audit" attribute, overwriting it as the outcome
 * becomes known, so the last value set describes the result. Entities from the client and
 * connection services are turned into DTOs before they are returned, and request-body DTOs are
 * turned into entities before they are saved.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.web.dto.administration.email.OAuth2ClientDto;
import com.valdador.pwfl.web.dto.administration.email.OAuth2ConnectionDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/oauth/clients")
public class OAuth2ClientController {

    @Autowired
    private OAuth2ClientService oAuth2ClientService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private OAuth2ConnectionService oAuth2ConnectionService;

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.GET)
    public List<OAuth2ClientDto> getAll() {
        // Read-only endpoints pass a no-op callback, so unlike the writing endpoints they put
        // nothing on the request here.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Every client lookup in this controller passes the same "connections" argument, so the
        // list, the single read and the entities changed below are all loaded the same way.
        return oAuth2ClientService.getAll("connections")
                .stream().map(OAuth2ClientDto::new).collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public ResponseEntity<OAuth2ClientDto> get(@PathVariable Long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        OAuth2Client oAuth2Client = oAuth2ClientService.get(id, "connections");
        // A missing id gives 404 with an empty body rather than an exception.
        if(oAuth2Client == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new OAuth2ClientDto(oAuth2Client), HttpStatus.OK);
    }

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.POST)
    public OAuth2ClientDto newClient(@RequestBody OAuth2ClientDto oAuth2ClientDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_OAUTH2_CLIENT);
        // The callback stores a failure audit on the request. Params are attached only after this
        // check, so a failure recorded during it carries the audit type but no client details.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        // The params describe the submitted DTO and are set before any save happens.
        auditBuilder.params(clientAuditParamsBuilder(oAuth2ClientDto).build());
        try {
            OAuth2Client oAuth2Client = oAuth2ClientDto.toEntity();
            oAuth2ClientService.save(oAuth2Client);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            // The response DTO is built from the same entity instance that was passed to save,
            // after the call, so it shows that instance's state after saving.
            return new OAuth2ClientDto(oAuth2Client);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // The failure audit replaces nothing useful and the exception keeps going to the
            // caller. The plain rethrow compiles without a throws clause because the try block
            // throws only unchecked exceptions.
            throw e;
        }
    }

    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseEntity<?> update(@RequestBody OAuth2ClientDto oAuth2ClientDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_OAUTH2_CLIENT);
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        try {
            // The client is found by the id in the request body, since this PATCH maps to the
            // collection URL and takes no path id.
            OAuth2Client oAuth2Client = oAuth2ClientService.get(oAuth2ClientDto.getId(), "connections");
            if(oAuth2Client == null) {
                // A missing client is audited as a failure without params, because params are only
                // set once the stored client is known.
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            // The change params pair each stored value with the submitted one as "old;new" and are
            // built before anything is written.
            auditBuilder.params(clientChangeAuditParamsBuilder(oAuth2Client, oAuth2ClientDto).build());
            // keep the existing connections, the DTO does not carry them
            List<OAuth2Connection> oAuth2Connections = oAuth2Client.getConnections();
            // The entity is rebuilt entirely from the DTO, so every field the DTO carries replaces
            // the stored value; only the connection list is copied over from the loaded client.
            OAuth2Client oAuth2ClientNew = oAuth2ClientDto.toEntity();
            oAuth2ClientNew.setConnections(oAuth2Connections);
            oAuth2ClientService.update(oAuth2ClientNew);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @ResponseBody
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> delete(@PathVariable Long id, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_OAUTH2_CLIENT);
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
        // Only the path id is audited, because the client has not been loaded yet.
        auditBuilder.params(ImmutableMap.of("OAUTH2_CLIENT_ID", id));
        try {
            OAuth2Client oAuth2Client = oAuth2ClientService.get(id, "connections");
            if(oAuth2Client == null) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            // A client with a connection in use is refused with 400 instead of being deleted, and
            // the attempt is audited as a failure.
            if(oAuth2ConnectionService.hasConnectionInUse(oAuth2Client)) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }
            oAuth2ClientService.delete(oAuth2Client);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @ResponseBody
    @RequestMapping(value = "/{id}/connections", method = RequestMethod.GET)
    public CountedResult<OAuth2ConnectionDto> getClientConnections(@PathVariable Long id, @RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit, @RequestParam(required = false) String orderBy, @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // orderBy may be null, and the direction falls back to ASC when the parameter is absent;
        // start and limit go to the service unchanged, nulls included.
        Sorter sorter = new Sorter(orderBy, orderDirection);
        CountedResult<OAuth2Connection> countedConnections = oAuth2ConnectionService.getByClientId(id, start, limit, sorter);
        List<OAuth2ConnectionDto> connectionDtos = countedConnections.getData()
                .stream().map(OAuth2ConnectionDto::new).collect(Collectors.toList());
        // The total comes from the service result, not from the size of the converted page. For
        // example, with total 25 and limit 10 the response holds 10 DTOs and total 25, so callers
        // can page through every connection.
        return new CountedResult<>(countedConnections.getTotal(), connectionDtos);
    }

    /**
     * Each value goes through Objects.toString with an empty default because Guava's
     * ImmutableMap.Builder throws on null values; a missing scope is audited as an empty string.
     */
    private ImmutableMap.Builder<String,Object> clientAuditParamsBuilder(OAuth2ClientDto oAuth2ClientDto) {
        return ImmutableMap.<String,Object>builder()
                .put("OAUTH2_CLIENT_NAME", Objects.toString(oAuth2ClientDto.getName(), ""))
                .put("OAUTH2_AUTHENTICATION_METHOD", Objects.toString(oAuth2ClientDto.getAuthenticationMethod(), ""))
                .put("OAUTH2_CLIENT_CLIENT_ID", Objects.toString(oAuth2ClientDto.getClientId(), ""))
                .put("OAUTH2_CLIENT_SCOPE", Objects.toString(oAuth2ClientDto.getScope(), ""))
                .put("OAUTH2_CLIENT_AUTHORIZATION_URL", Objects.toString(oAuth2ClientDto.getAuthorizationUrl(), ""))
                .put("OAUTH2_CLIENT_TOKEN_URL", Objects.toString(oAuth2ClientDto.getTokenUrl(), ""));
    }

    /**
     * Uses the same keys as the creation audit plus the client id, and each value holds the stored
     * and submitted values side by side.
     */
    private ImmutableMap.Builder<String,Object> clientChangeAuditParamsBuilder(OAuth2Client oldClient, OAuth2ClientDto newClient) {
        return ImmutableMap.<String,Object>builder()
                .put("OAUTH2_CLIENT_ID", generateChangeString(oldClient.getId(), newClient.getId()))
                .put("OAUTH2_AUTHENTICATION_METHOD", generateChangeString(oldClient.getAuthenticationMethod(), newClient.getAuthenticationMethod()))
                .put("OAUTH2_CLIENT_NAME", generateChangeString(oldClient.getName(), newClient.getName()))
                .put("OAUTH2_CLIENT_CLIENT_ID", generateChangeString(oldClient.getClientId(), newClient.getClientId()))
                .put("OAUTH2_CLIENT_SCOPE", generateChangeString(oldClient.getScope(), newClient.getScope()))
                .put("OAUTH2_CLIENT_AUTHORIZATION_URL", generateChangeString(oldClient.getAuthorizationUrl(), newClient.getAuthorizationUrl()))
                .put("OAUTH2_CLIENT_TOKEN_URL", generateChangeString(oldClient.getTokenUrl(), newClient.getTokenUrl()));
    }

    /**
     * Joins the old and new values with a semicolon after turning null into an empty string. For
     * example, old "read" and new "read write" give "read;read write", and old "read" with new
     * null gives "read;".
     */
    private String generateChangeString(Object oldValue, Object newValue) {
        String oldValueString = Objects.toString(oldValue, "");
        String newValueString = Objects.toString(newValue, "");
        return oldValueString + ";" + newValueString;
    }
}
