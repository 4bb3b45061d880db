package com.valdador.pwfl.administration.user.security.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The content of a self password assignment link: the user's id and when the link expires (epoch millis).
 */
@Getter
@AllArgsConstructor
public class PasswordAssignToken {

	private final String userId;
	private final long expirationTime;
}
