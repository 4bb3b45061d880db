/*
 * Obtains OAuth2 tokens by posting a form to a client's token URL. clientForm builds the grant
 * type and client credentials, and each public method adds its own fields. requestToken posts the
 * form and maps the JSON answer, and apply copies the tokens onto a connection before the
 * connection service stores it. exchangeCode only returns the answer, addNewConnection stores a
 * new connection, and refreshConnection picks the grant from the client's authentication method
 * and updates the existing connection.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2ClientService;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2ConnectionService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Talks to the token endpoint of OAuth2 clients: exchanges authorization codes, gets client-credentials tokens and
 * refreshes connections.
 */
@Service
public class OAuth2Service {

	private final RestTemplate restTemplate = new RestTemplate();

	@Autowired
	private OAuth2ClientService oAuth2ClientService;

	@Autowired
	private OAuth2ConnectionService oAuth2ConnectionService;

	public OAuth2Response exchangeCode(OAuth2Client client, String code, String redirectUrl) {
		MultiValueMap<String, String> form = clientForm(client, "authorization_code");
		form.add("code", code);
		form.add("redirect_uri", redirectUrl);
		return requestToken(client, form);
	}

	/**
	 * Gets a token with the client's own credentials and stores it as a new connection.
	 */
	public OAuth2Connection addNewConnection(OAuth2Client client) {
		OAuth2Response response = requestToken(client, clientForm(client, "client_credentials"));
		OAuth2Connection connection = new OAuth2Connection();
		connection.setClientId(client.getId());
		apply(connection, response);
		oAuth2ConnectionService.save(connection);
		return connection;
	}

	/**
	 * Gets new tokens for the connection (by refresh token, or with the client's credentials) and stores them.
	 */
	public void refreshConnection(OAuth2Connection connection) {
		try {
			OAuth2Client client = oAuth2ClientService.get(connection.getClientId());
			MultiValueMap<String, String> form;
			// Client-credentials clients get a fresh token with their own credentials; every other
			// method sends the stored refresh token.
			if (client.getAuthenticationMethod() == OAuth2AuthenticationMethod.CLIENT_CREDENTIALS) {
				form = clientForm(client, "client_credentials");
			} else {
				form = clientForm(client, "refresh_token");
				form.add("refresh_token", connection.getRefreshToken());
			}
			OAuth2Response response = requestToken(client, form);
			apply(connection, response);
			oAuth2ConnectionService.update(connection);
		} catch (Exception e) {
			throw new ConnectionRefreshException("OAuth2 connection " + connection.getId() + " cannot be refreshed", e);
		}
	}

	private MultiValueMap<String, String> clientForm(OAuth2Client client, String grantType) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", grantType);
		form.add("client_id", client.getClientId());
		// Secret and scope are sent only when not blank. For example, a client with an empty
		// secret and scope "mail" sends grant_type, client_id and scope.
		if (StringUtils.isNotBlank(client.getClientSecret())) {
			form.add("client_secret", client.getClientSecret());
		}
		if (StringUtils.isNotBlank(client.getScope())) {
			form.add("scope", client.getScope());
		}
		return form;
	}

	private OAuth2Response requestToken(OAuth2Client client, MultiValueMap<String, String> form) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The form content type makes RestTemplate send the map as a URL-encoded body, and the
		// JSON answer is read into OAuth2Response.
		return restTemplate.postForObject(client.getTokenUrl(), new HttpEntity<>(form, headers), OAuth2Response.class);
	}

	private void apply(OAuth2Connection connection, OAuth2Response response) {
		connection.setAccessToken(response.getAccess_token());
		// An answer without a refresh token keeps the stored one, so a later refresh can still
		// send it.
		if (response.getRefresh_token() != null) {
			connection.setRefreshToken(response.getRefresh_token());
		}
		connection.setScope(response.getScope());
		// Stores the lifetime in seconds, not a point in time.
		connection.setExpires(response.getExpires_in());
	}
}
