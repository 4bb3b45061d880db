/*
 * Carries the user id and login type returned by the meta-result authorization methods, set
 * through the all-arguments constructor.
 */
package com.valdador.pwfl.web.security;

import com.talrarex.security.authentication.AuthenticationInterceptor;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UserAuthorizationResult {
    private String userId;
    private AuthenticationInterceptor.LoginType loginType;

}
