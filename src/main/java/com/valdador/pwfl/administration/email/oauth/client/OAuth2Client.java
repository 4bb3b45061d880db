/*
 * Persists an OAuth2 client registration. OAuth2Service puts clientId, clientSecret and scope into
 * the token form and posts it to tokenUrl, and authenticationMethod decides how connections are
 * refreshed. The database id is what a connection stores in its own clientId.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An OAuth2 client registered at a mail provider: its credentials, scope and endpoints.
 */
@Entity
@Table(name = "pm_oauth2_clients")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2Client {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Enumerated(EnumType.STRING)
	@Column(name = "authentication_method")
	private OAuth2AuthenticationMethod authenticationMethod;

	/**
	 * The identifier issued by the provider and sent as client_id; it is not the database id.
	 */
	@Column(name = "client_id", length = 1000)
	private String clientId;

	@Column(name = "client_secret", length = 1000)
	private String clientSecret;

	@Column(name = "scope", length = 2000)
	private String scope;

	@Column(name = "authorization_url", length = 2000)
	private String authorizationUrl;

	@Column(name = "token_url", length = 2000)
	private String tokenUrl;

	@Column(name = "redirect_url", length = 2000)
	private String redirectUrl;

	/**
	 * Read-only view of the connections whose client_id column holds this id. The connection's
	 * clientId field owns the link, so adding to this list stores nothing. Builder.Default keeps
	 * the empty list for built instances.
	 */
	@Builder.Default
	@OneToMany
	@JoinColumn(name = "client_id", insertable = false, updatable = false)
	private List<OAuth2Connection> connections = new ArrayList<>();
}
