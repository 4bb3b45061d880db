/*
 * Login failure for a blocked user; getMessage keeps the constructor text, while
 * getMessageTranslated returns a localized text.
 */
package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.exception.TranslatedException;

public class BlockedUserException extends TranslatedException {

    private static final long serialVersionUID = 1L;
    /**
     * Looked up by key when each instance is created, not when the message is read.
     */
    private String message = MessageHelper.getMessage("Uzytkownik_jest_zablokowany");

    public BlockedUserException(String msg) {
        super(msg);
    }

    @Override
    public String getMessageTranslated() {
        return message;
    }
}
