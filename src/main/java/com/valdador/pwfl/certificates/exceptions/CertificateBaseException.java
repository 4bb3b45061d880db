package com.valdador.pwfl.certificates.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Base of the certificate store's failures; getMessageKey names the message shown to the user.
 */
public abstract class CertificateBaseException extends ServiceException {

	private static final long serialVersionUID = 1L;

	protected CertificateBaseException(String message) {
		super(message);
	}

	protected CertificateBaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public abstract String getMessageKey();
}
