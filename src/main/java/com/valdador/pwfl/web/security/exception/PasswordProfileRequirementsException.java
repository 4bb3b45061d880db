/*
 * Login failure for a current password that does not meet the user's password-profile
 * requirements; getMessageTranslated returns two localized messages joined by a space, resolved at
 * construction.
 */
package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.exception.TranslatedException;

public class PasswordProfileRequirementsException extends TranslatedException {

    private static final long serialVersionUID = 1L;
    private String message = MessageHelper.getMessage("Haslo_uzytkownika_nie_spelnia_wymogow_profilu_hasel")
            + " " + MessageHelper.getMessage("Zaloguj_sie_poprzez_formularz_logowania_na_stronie");

    public PasswordProfileRequirementsException(String msg) {
        super(msg);
    }

    @Override
    public String getMessageTranslated() {
        return message;
    }

}
