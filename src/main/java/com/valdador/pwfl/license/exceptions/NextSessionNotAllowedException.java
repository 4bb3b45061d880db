/*
 * Carries a fixed English message for logs, while getMessageTranslated joins two translated
 * message texts for the user, each ending in a full stop.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * The licence's limit of logged-in users is reached.
 */
public class NextSessionNotAllowedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NextSessionNotAllowedException() {
		super("Logged-in users limit reached");
	}

	public String getMessageTranslated() {
		return MessageHelper.getMessage("Limit_aktualnie_zalogowanych_uzytkownikow_zostal_osiagniety") + ". "
				+ MessageHelper.getMessage("Sprobuj_za_chwile") + ".";
	}
}
