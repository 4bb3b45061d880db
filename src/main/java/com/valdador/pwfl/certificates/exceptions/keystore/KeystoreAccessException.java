/*
 * Certificate store failure reporting that the key store could not be accessed. Its message key is
 * "certificates.error.keystore.access", and it can be raised with or without an underlying cause.
 */
package com.valdador.pwfl.certificates.exceptions.keystore;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

public class KeystoreAccessException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public KeystoreAccessException(String message) {
		super(message);
	}

	public KeystoreAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.keystore.access";
	}
}
