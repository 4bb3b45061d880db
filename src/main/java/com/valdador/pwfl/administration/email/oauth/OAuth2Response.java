/*
 * Maps a token endpoint's JSON answer by field name; unknown fields are ignored and omitted ones
 * stay null.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer of an OAuth2 token endpoint.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2Response {

	private String access_token;
	private String refresh_token;
	private String token_type;
	private String scope;
	/**
	 * Lifetime in seconds.
	 */
	private Long expires_in;
}
