/*
 * Certificate store failure whose user message key is "certificates.error.source". It can be
 * raised with or without an underlying cause.
 */
package com.valdador.pwfl.certificates.exceptions;

public class CertificateSourceException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public CertificateSourceException(String message) {
		super(message);
	}

	public CertificateSourceException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.source";
	}
}
