/*
 * Certificate store failure with the message key "certificates.error.alias.presence". It is raised
 * from a message only and has no cause.
 */
package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

public class AliasPresenceException extends CertificateBaseException {

	private static final long serialVersionUID = 1L;

	public AliasPresenceException(String message) {
		super(message);
	}

	@Override
	public String getMessageKey() {
		return "certificates.error.alias.presence";
	}
}
