/*
 * Login failure thrown when captcha verification is required; getMessage keeps the constructor
 * text, while getMessageTranslated returns a localized text.
 */
package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.exception.TranslatedException;

/**
 * Exception thrown when captcha is required for current session/user.
 *
 */
public class CaptchaRequiredException extends TranslatedException {

    private static final long serialVersionUID = 1L;
    /**
     * Two localized messages joined by one space, resolved when the instance is created.
     */
    private String message = MessageHelper.getMessage("Wymagana_weryfikacja_kodu_Captcha") + " " + MessageHelper.getMessage("Zaloguj_sie_poprzez_formularz_logowania_na_stronie");

    public CaptchaRequiredException(String msg) {
        super(msg);
    }

    @Override
    public String getMessageTranslated() {
        return message;
    }
}
