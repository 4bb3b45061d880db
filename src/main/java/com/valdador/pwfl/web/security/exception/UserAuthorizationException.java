/*
 * Unchecked login failure whose message is a localized text followed by a period, resolved at
 * construction; it may carry the LoginType of the authentication method that was tried.
 */
package com.valdador.pwfl.web.security.exception;

import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.i18n.MessageHelper;

public class UserAuthorizationException extends RuntimeException{

	private static final long serialVersionUID = 1L;

    /**
     * Null when the exception is built with the no-argument constructor.
     */
    private AuthenticationInterceptor.LoginType loginType;

    public UserAuthorizationException()
    {
        this(null);
    }

	public UserAuthorizationException(AuthenticationInterceptor.LoginType loginType) {
        super(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
        this.loginType = loginType;
    }

    public AuthenticationInterceptor.LoginType getLoginType() {
        return loginType;
    }
}
