/*
 * Certificate store failure for a badly formed alias. It carries the message key
 * "certificates.error.alias.format" and has no cause.
 */
package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

public class AliasFormatException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public AliasFormatException(String message) {
		super(message);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.alias.format";
	}
}
