package com.valdador.pwfl.audit.util;

/**
 * Column headers of an audit export after the row number, in column order; toString gives the message key.
 */
public enum PdfTableHeaders {
	USER("Uzytkownik"),
	AUDIT_TYPE("Typ"),
	AUDIT_STARTED("Data_rozpoczecia"),
	AUDIT_STOPPED("Data_zakonczenia"),
	AUDIT_DURATION("Czas_trwania");

	private final String messageKey;

	PdfTableHeaders(String messageKey) {
		this.messageKey = messageKey;
	}

	@Override
	public String toString() {
		return messageKey;
	}
}
