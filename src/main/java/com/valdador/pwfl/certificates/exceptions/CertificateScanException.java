/*
 * Certificate store failure whose user message key is "certificates.error.scan". It can be raised
 * with or without an underlying cause.
 */
package com.valdador.pwfl.certificates.exceptions;

public class CertificateScanException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public CertificateScanException(String message) {
		super(message);
	}

	public CertificateScanException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.scan";
	}
}
