/*
 * Implements password login for local and domain accounts. Every public entry funnels into one
 * private method that resolves the user id, checks the license and the session limit, builds a
 * WorkflowPrincipal and an Authenticator, and, for logins without a domain id only, enforces
 * captcha, block status and password-policy rules before calling authenticate. Those checks end in
 * specific exceptions, while license problems return a result holding a message instead. After
 * authenticate, a success registers the result in the session and clears failure counters; a
 * failure records them and throws UserAuthorizationException.
 */
package com.valdador.pwfl.web.security.internal;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.UserAuthorizationResult;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.ChangePasswordRequiredException;
import com.valdador.pwfl.web.security.exception.PasswordExpiredException;
import com.valdador.pwfl.web.security.exception.PasswordProfileRequirementsException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAuthorizationImpl implements UserAuthorization {

    private static final Logger log = LoggerFactory.getLogger(UserAuthorizationImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private DomainService domainService;

    @Autowired
    private CaptchaService captchaService;

    @Autowired
    private BlockedUserService blockedUserService;

    @Autowired
    private PasswordPolicyResolverService passwordProfileResolver;

    @Autowired
    private SelfUnblockUserService selfUnblockUserService;

    @Autowired
    private UserPasswordHistoryService passwordHistoryService;

    /**
     * All five public overloads funnel into the private seven-argument method; omitted arguments
     * default to no domain, rest false and isMobile false, and the String-returning forms keep
     * only the result's user id.
     */
    @Override
    public String authorizeUser(String userName, String password, HttpSession session) {
        return this.authorizeUser(userName, password, null, session);
    }

    @Override
    public String authorizeUser(String userName, String password, Long domainId, HttpSession session) {
        return this.authorizeUser(userName, password, domainId, session, false);
    }

    @Override
    public String authorizeUser(String userName, String password, Long domainId, HttpSession session, boolean rest) {
        return this.authorizeUserWithMetaResult(userName, password, domainId, session, rest, false).getUserId();
    }

    @Override
    public UserAuthorizationResult authorizeUserWithMetaResult(String userName, String password, Long domainId, HttpSession session, boolean rest, boolean isMobile) {
        return this.authorizeUserWithMetaResult(userName, password, domainId, session, null, rest, isMobile);
    }

    /**
     * Passes a null session; the private method then takes the session from request.getSession(),
     * and on success registers it through the request.
     */
    @Override
    public UserAuthorizationResult authorizeUserWithMetaResult(String userName, String password, Long domainId, HttpServletRequest request, boolean rest, boolean isMobile) {
        return this.authorizeUserWithMetaResult(userName, password, domainId, null, request, rest, isMobile);
    }

    private UserAuthorizationResult authorizeUserWithMetaResult(String userName, String password, Long domainId, HttpSession session, HttpServletRequest request, boolean rest, boolean isMobile) {
        // Resolved before the argument check, so a domain login reads the domain first; for
        // example userName jdoe with a domain named CORP gives the id CORP/jdoe.
        String userId = this.getUserId(userName, domainId);
        // At least one of session and request must be given; when both are, the request's session
        // replaces the one passed in.
        if (session == null && request == null)
            throw new IllegalArgumentException(MessageHelper.getMessage("Wymagany_parametr_sesji_lub_zapytania"));
        if (request != null)
            session = request.getSession();

        String licenseValidationMessage = LicenseVerificator.validateOnLogin();
        boolean licenseValidationError = StringUtils.isNotEmpty(licenseValidationMessage);
        // A license problem refuses everyone except the exact id admin, which only a login without
        // a domain can produce; it is returned, not thrown, as a result holding the localized
        // message first and no authentication method.
        if (licenseValidationError && !userId.equals("admin")) {
            String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". " + MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
            log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
            return new UserAuthorizationResult(msg, null);
        }

        // The session limit applies to every user, admin included, and is also returned as a
        // result rather than thrown.
        if (!LicenseVerificator.isNextSessionAllowed()) {
            NextSessionNotAllowedException exception = new NextSessionNotAllowedException();
            log.info(exception.getMessageTranslated());
            log.warn("Limit zalogowanych użytkowników wykorzystany.");
            return new UserAuthorizationResult(exception.getMessageTranslated(), null);
        }

        WorkflowPrincipal principal;
        // A domain principal also carries the domain id as text and the domain name, both read
        // from the domain record.
        if (domainId == null) {
            principal = new WorkflowPrincipal(userName, password);
        } else {
            Domain domain = domainService.getDomain(domainId);
            principal = new WorkflowPrincipal(userName, password, domain.getId().toString(), domain.getDomainName());
        }
        principal.setMobile(isMobile);

        // Built here from the principal and session, but the authenticator only runs after all the
        // local checks below have passed.
        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, session);

        // Captcha, block and password-policy checks, and the failure counters further down, apply
        // only to logins without a domain.
        if (domainId == null) {
            // Captcha is checked per session and then per user id, before the user is loaded, so
            // even an unknown name can be refused this way.
            if (captchaService.requireCaptcha(session)) {
                String msg = "Captcha is required for current session";
                log.info(msg);
                throw new CaptchaRequiredException(msg);
            }

            if (captchaService.requireCaptcha(userId)) {
                String msg = "Captcha is required for user " + userId;
                log.info(msg);
                throw new CaptchaRequiredException(msg);
            }

            User user = userService.getUser(userId, new String[]{"groups"});
            // An unknown user and an SSO-only account both end in the same generic exception with
            // no login type.
            if (user == null) {
                log.warn("User {} not found", userId);
                throw new UserAuthorizationException();
            }
            if (user.isOnlySsoLogin()) {
                log.error("User " + user.getUserName() + " can only log in using SSO login");
                throw new UserAuthorizationException();
            }
            // Resolved before the block check because the profile also decides whether an
            // unblocking email is sent.
            Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);

            log.info("Checking if user {} is blocked", userId);
            if (blockedUserService.isUserBlocked(user)) {
                String msg = "User " + userId + " is blocked";
                log.warn(msg);
                // The email goes out when the profile enables it, or for admin even without a
                // profile; it is sent on a separate thread so the login answer is not held up, and
                // a send failure is only logged while BlockedUserException is thrown either way.
                if ((optionalProfile.isPresent() && optionalProfile.get().getSendUnblockingEmail()) || userId.equals("admin")) {
                    new Thread(() -> {
                        try {
                            selfUnblockUserService.sendSelfUnblockEmail(user);
                        } catch (Exception ex) {
                            log.error("Error while sending self unblock email to user " + userId, ex);
                        }
                    }).start();
                }
                throw new BlockedUserException(msg);
            }

            if (optionalProfile.isPresent()) {
                PasswordPolicyProfile passwordProfile = optionalProfile.get();

                // First-login and requirement checks run only when the supplied password hashes to
                // the stored one, so a wrong password skips them and is left to the authenticator.
                if (user.getPassword().equals(userService.hashPassword(password))) {
                    // A first login means the user has no password-history entry yet; it forces a
                    // change only when the profile says so.
                    if (!passwordHistoryService.findLast(user.getObjectId()).isPresent() && passwordProfile.getForcePassChange()) {
                        String msg = "This is the first login for the user " + userId
                                + ". The password must be changed when logging in for the first time";
                        log.warn(msg);
                        // Each password exception first stores the user id under the session
                        // attribute changePasswordUser, so the session identifies whose password
                        // has to be changed.
                        session.setAttribute("changePasswordUser", userId);
                        throw new ChangePasswordRequiredException(msg);
                    } else {
                        log.info("Checking requirements with current password for user {}", userId);
                        try {
                            // The resolver reports an unmet requirement by throwing
                            // IllegalArgumentException, which is turned into
                            // PasswordProfileRequirementsException here.
                            passwordProfileResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
                        } catch (IllegalArgumentException ex) {
                            String msg = "Current password for user " + userId + " is not fulfilling password profile requirements";
                            log.warn(msg);
                            session.setAttribute("changePasswordUser", userId);
                            throw new PasswordProfileRequirementsException(msg);
                        }
                    }
                }

                log.info("Checking password expiration for user {}", userId);
                // Expiry is checked whether or not the supplied password matched, but only for
                // users who have a password profile.
                if (passwordHistoryService.hasExpiredPassword(passwordProfile, user)) {
                    String msg = "User " + userId + " has expired password";
                    log.warn(msg);
                    session.setAttribute("changePasswordUser", userId);
                    throw new PasswordExpiredException(msg);
                }
            }

        }

        AbstractAuthenticator.InternalAuthenticationResult authenticationResult = authenticator.authenticate();

        if (authenticationResult.authenticated()) {
            // Registration returns the session to use from now on, so the captcha reset below
            // works with that session's id rather than the one passed in.
            session = request != null
                    ? authenticationResult.registrateInSession(request)
                    : authenticationResult.registrateInSession();
            if (domainId == null) {
                // Success clears the per-user and per-session failure counters that the failure
                // branch below increases.
                blockedUserService.invalidateFailedLogins(userId);
                captchaService.invalidateFailedLogins(session.getId(), userId, rest);
            }
            log.info("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " powiodło się.");
            return new UserAuthorizationResult(userId, authenticationResult.getAuthenticationMethod());
        } else {
            if (domainId == null) {
                blockedUserService.registerFailedLoginAttempt(userId);
                // The rest flag is passed through to the captcha bookkeeping, as on success.
                captchaService.registerFailedLoginAttempt(session.getId(), userId, rest);
            }
            log.warn("Uwierzytelnienie użytkownika: " + userName + " w domenie: " + domainId + " nie powiodło się.");
            // The thrown exception records which authentication method was tried.
            throw new UserAuthorizationException(authenticationResult.getAuthenticationMethod());
        }
    }

    /**
     * Without a domain the user id is the plain user name; with one it is the domain name, a slash
     * and the user name.
     */
    public String getUserId(String userName, Long domainId) {
        if (domainId == null)
            return userName;

        Domain domain = domainService.getDomain(domainId);
        return domain.getDomainName() + "/" + userName;
    }

}
