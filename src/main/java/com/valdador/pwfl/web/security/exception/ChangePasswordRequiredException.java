package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.exception.TranslatedException;

/**
 * Exception thrown when user first login to the panel and have to change password to another.
 *
 */
public class ChangePasswordRequiredException extends TranslatedException {

    private static final long serialVersionUID = 1L;
    /**
     * Translated at construction: the first-login notice followed by the login form hint; the
     * constructor argument stays as the plain message.
     */
    private String message = MessageHelper.getMessage("Haslo_musi_zostac_zmienione_podczas_pierwszego_logowania")
        + " " + MessageHelper.getMessage("Zaloguj_sie_poprzez_formularz_logowania_na_stronie");

    public ChangePasswordRequiredException(String msg) {
        super(msg);
    }

    @Override
    public String getMessageTranslated() {
        return message;
    }
}
