package com.valdador.pwfl.administration.email.oauth.connection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tokens that an OAuth2 client obtained for one mailbox (email).
 */
@Entity
@Table(name = "pm_oauth2_connections")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2Connection {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "access_token", length = 8000)
	private String accessToken;

	/** Lifetime of the access token in seconds, as the token endpoint gave it. */
	@Column(name = "expires")
	private Long expires;

	@Column(name = "scope", length = 2000)
	private String scope;

	@Column(name = "refresh_token", length = 8000)
	private String refreshToken;

	@Column(name = "email")
	private String email;

	@Column(name = "client_id")
	private Long clientId;
}
