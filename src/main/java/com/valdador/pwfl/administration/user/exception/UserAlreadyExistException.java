package com.valdador.pwfl.administration.user.exception;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * A user of that name exists; active tells whether the existing account is active or deactivated.
 */
public class UserAlreadyExistException extends Exception {

	private final String userName;
	private final boolean active;

	public UserAlreadyExistException(String message, String userName, boolean active) {
		super(message);
		this.userName = userName;
		this.active = active;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isActive() {
		return active;
	}

	public String getMessageTranslated() {
		return MessageHelper.getMessage("Uzytkownik_juz_istnieje", userName);
	}
}
