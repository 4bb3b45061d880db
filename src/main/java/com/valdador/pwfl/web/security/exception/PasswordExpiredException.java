/*
 * Login failure for a user whose password has expired; getMessageTranslated returns two localized
 * messages joined by a space, resolved when the instance is created.
 */
package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.exception.TranslatedException;

public class PasswordExpiredException extends TranslatedException {

    private static final long serialVersionUID = 1L;
    private String message = MessageHelper.getMessage("Haslo_uzytkownika_wygaslo") + " " + MessageHelper.getMessage("Zaloguj_sie_poprzez_formularz_logowania_na_stronie");

    public PasswordExpiredException(String msg) {
        super(msg);
    }

    @Override
    public String getMessageTranslated() {
        return message;
    }

}
