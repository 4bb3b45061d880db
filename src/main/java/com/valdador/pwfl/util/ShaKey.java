package com.valdador.pwfl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Keys that tie a link or page to one process id: SHA-256 of a secret of this run and the value, in hex.
 */
@Component
public class ShaKey {

	private final String secret;

	public ShaKey() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		secret = Base64.getEncoder().encodeToString(bytes);
	}

	public String get(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((secret + ":" + value).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
