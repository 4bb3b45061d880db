package com.valdador.pwfl.archive;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ciphers a document class may encrypt its files with, with the key lengths (bits) each allows.
 */
public enum CipherAlgorithm {
	AES(128L, 192L, 256L),
	Blowfish(32L, 64L, 128L, 256L, 448L),
	DESede(112L, 168L);

	private final List<Long> allowedKeyLengths;

	CipherAlgorithm(Long... allowedKeyLengths) {
		this.allowedKeyLengths = Collections.unmodifiableList(Arrays.asList(allowedKeyLengths));
	}

	public List<Long> getAllowedKeyLengths() {
		return allowedKeyLengths;
	}
}
