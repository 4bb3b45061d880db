package com.valdador.pwfl.util.exception;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * A service failure whose message is a key of the message bundle. getMessage gives the key, getLocalizedMessage the
 * text in the current user's language.
 */
public class LocalizedServiceException extends ServiceException {

	private static final long serialVersionUID = 1L;

	private final Object[] args;

	public LocalizedServiceException(String messageKey, Object... args) {
		super(messageKey);
		this.args = args;
	}

	@Override
	public String getLocalizedMessage() {
		return MessageHelper.getMessage(getMessage(), args);
	}
}
