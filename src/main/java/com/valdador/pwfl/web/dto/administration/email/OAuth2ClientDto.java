/*
 * Moves OAuth2 client settings between the OAuth2Client entity and the administration pages in
 * both directions: the constructor reads an entity with its connections, and toEntity builds a new
 * entity from the edited fields.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuth2ClientDto {

	private Long id;
	private String name;
	private OAuth2AuthenticationMethod authenticationMethod;
	private String clientId;
	private String clientSecret;
	private String scope;
	private String authorizationUrl;
	private String tokenUrl;
	private String redirectUrl;
	/**
	 * Filled only when reading from an entity; toEntity does not pass it to the builder.
	 */
	private List<OAuth2ConnectionDto> connections;

	public OAuth2ClientDto(OAuth2Client client) {
		this.id = client.getId();
		this.name = client.getName();
		this.authenticationMethod = client.getAuthenticationMethod();
		this.clientId = client.getClientId();
		this.clientSecret = client.getClientSecret();
		this.scope = client.getScope();
		this.authorizationUrl = client.getAuthorizationUrl();
		this.tokenUrl = client.getTokenUrl();
		this.redirectUrl = client.getRedirectUrl();
		// An entity without a connection list leaves this field null rather than empty.
		if (client.getConnections() != null) {
			// Each connection becomes its own OAuth2ConnectionDto through that class's
			// constructor.
			this.connections = client.getConnections().stream().map(OAuth2ConnectionDto::new)
					.collect(Collectors.toList());
		}
	}

	/**
	 * The id is passed through, so a DTO that came from an existing client keeps that client's id,
	 * while a null id gives an entity without one.
	 */
	public OAuth2Client toEntity() {
		return OAuth2Client.builder()
				.id(this.id)
				.name(this.name)
				.authenticationMethod(this.authenticationMethod)
				.clientId(this.clientId)
				.clientSecret(this.clientSecret)
				.scope(this.scope)
				.authorizationUrl(this.authorizationUrl)
				.tokenUrl(this.tokenUrl)
				.redirectUrl(this.redirectUrl)
				.build();
	}
}
