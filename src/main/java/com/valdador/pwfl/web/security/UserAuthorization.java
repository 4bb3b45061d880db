/*
 * Authorizes a user by name and password, optionally checking a version and an active session,
 * given either an HttpSession or a request. The meta-result variants return a user id with a login
 * type; the rest return a String.
 */
package com.valdador.pwfl.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface UserAuthorization {

    UserAuthorizationResult authorizeUserWithMetaResult(String username, String password, Long version, HttpSession session, boolean checkVersion, boolean checkActiveSession);

    UserAuthorizationResult authorizeUserWithMetaResult(String username, String password, Long version, HttpServletRequest request, boolean checkVersion, boolean checkActiveSession);

    String authorizeUser(String username, String password, Long version, HttpSession session, boolean checkVersion);

    String authorizeUser(String username, String password, Long version, HttpSession session);

    String authorizeUser(String username, String password, HttpSession session);

}
