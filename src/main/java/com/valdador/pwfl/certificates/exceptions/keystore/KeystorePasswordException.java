/*
 * Certificate store failure for a key store password. Its message key is
 * "certificates.error.keystore.password", and it always takes an underlying cause.
 */
package com.valdador.pwfl.certificates.exceptions.keystore;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

public class KeystorePasswordException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public KeystorePasswordException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.keystore.password";
	}
}
