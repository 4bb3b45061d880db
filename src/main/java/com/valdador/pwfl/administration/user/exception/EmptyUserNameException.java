/*
 * Invalid-user error for an empty name; its shown text is a fixed translated message, not the
 * given one.
 */
package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.i18n.MessageHelper;

public class EmptyUserNameException extends InvalidUserException {

	public EmptyUserNameException(String message) {
		super(message);
	}

	@Override
	public String getMessageTranslated() {
		return MessageHelper.getMessage("Nazwa_nie_moze_byc_pusta");
	}
}
