/*
 * Handles a login attempt and returns a JSON-serializable UserAuthorizationResponse. Credentials
 * come either from request parameters or from an already completed external authentication result,
 * and they pass through an authenticator. The result then goes through license, captcha, SSO-only,
 * blocked-user and password-policy checks, in that fixed order, and the first check that fails
 * ends the attempt. Each of those exits attaches an audit record to the request through
 * createAudit before returning. On success the authentication result is registered in the session,
 * failed-login counters are reset, and a browser-derived language may be saved for users who have
 * none. Local failures increment the counters in the captcha and blocked-user services, and later
 * attempts read those counters back.
 */
package com.talrarex.servlet.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.notifications.Notification;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.UserAgentUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * GET and POST both end in the static authorizeUser, which other code can also call directly with
 * an external authentication result; the servlet itself only adds writing the result as JSON.
 */
public class UserAuthorizationServlet extends HttpServlet{

    private static final Logger log = LoggerFactory.getLogger(UserAuthorizationServlet.class);
    /**
     * One mapper is shared by all requests and is used only by writeResponse.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Looked up once when the class is initialized, so every request reuses this bean to apply a
     * known user's saved locale.
     */
    private static final UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is treated exactly like POST, so credentials passed as query parameters are handled
        // the same way.
        doPost(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A null external result means the username comes from the "username" parameter and the
        // authenticator is chosen from the principal and session alone.
        writeResponse(response, authorizeUser(request, response, null));
    }

    /**
     * With a non-null externalAuthenticationResult, the username and domain id come from that
     * result and the principal gets an empty password. Exceptions raised inside the main try block
     * are turned into a failed response instead of propagating.
     */
    public static UserAuthorizationResponse authorizeUser(HttpServletRequest request, HttpServletResponse response,
                                                          final AuthenticationResult externalAuthenticationResult) {
        final UserPasswordHistoryService passwordHistoryService = SpringContext.getBean(UserPasswordHistoryService.class);
        UserService userService = ServiceFactory.getUserService();
        final CaptchaService captchaService = SpringContext.getBean(CaptchaService.class);
        final PasswordPolicyResolverService passwordProfileResolver = SpringContext.getBean(PasswordPolicyResolverService.class);
        final BlockedUserService blockedUserService = SpringContext.getBean(BlockedUserService.class);
        final SelfUnblockUserService selfUnblockUserService = SpringContext.getBean(SelfUnblockUserService.class);

        // getSession() creates a session if none exists; its id keys the per-session captcha
        // counters below.
        HttpSession session = request.getSession();
        final String sessionId = session.getId();
        final boolean useExternalAuthentication = externalAuthenticationResult != null;
        final String username = useExternalAuthentication ? externalAuthenticationResult.getUserName() : request.getParameter("username");
        final String password = request.getParameter("password");
        String domainId = request.getParameter("domainId");
        final String captchaId = request.getParameter("captchaId");
        final String captcha = request.getParameter("captcha");

        // Stays false unless a known local user fails authentication; it is then recomputed and
        // passed into the generic failure response.
        Boolean requireCaptcha = false;
        // A blank domainId, or the literal local id, means a local login; any other value, for
        // example "3", is treated as an external domain and resolved to a name.
        Boolean isExternalDomain = !StringUtils.isBlank(domainId) && (!domainId.equals("plusworkflow"));
        String domainName = "";
        if(isExternalDomain) {
            // This lookup runs before the try block, so an exception here leaves authorizeUser
            // without an audit entry or a built response.
            final DomainTable domainTable = getDomainTable(domainId);
            domainName = domainTable.getDomainName();
        }
        // Gets the domain prefix only for external-domain principals, for example "corp/jsmith";
        // captcha-per-user checks and log lines use this form.
        String fullUsername = username;

        // Declared outside the try so the catch block can undo any session registration already
        // made.
        AbstractAuthenticator.InternalAuthenticationResult authenticationResult = null;
        try {
            // Set before any branch so every path returns UTF-8 JSON.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            WorkflowPrincipal principal;
            if (useExternalAuthentication) {
                // domainId is replaced with the authenticator name from the external result, but
                // isExternalDomain and domainName keep the values computed from the request
                // parameter.
                principal = new WorkflowPrincipal(externalAuthenticationResult.getUserName(), "");
                domainId = externalAuthenticationResult.getAuthenticator();
            } else if (!isExternalDomain) {
                principal = new WorkflowPrincipal(username, password);
            } else {
                principal = new WorkflowPrincipal(username, password, domainId, domainName);
                fullUsername = domainName + "/" + fullUsername;
            }

            // For a locally known user, the current thread's Spring locale is switched to the
            // user's saved locale before any translated message is built.
            if(userService.getUser(username) != null) {
                Locale userLocale = userSettingsService.getUserLocale(username);
                if (userLocale != null) {
                    LocaleContextHolder.setLocale(userLocale);
                }
            }

            // A non-empty message signals a license problem. Every account except "admin" is
            // rejected here; "admin" continues and, if authenticated, gets success with license
            // false.
            String licenseValidationMessage = LicenseVerificator.validateOnLogin();
            boolean licenseValidationError = StringUtils.isNotEmpty(licenseValidationMessage);
            if (licenseValidationError && !username.equals("admin")) {
                String msg = MessageHelper.getMessage("Wystapil_problem_z_licencja_systemu") + ". " +
                        MessageHelper.getMessage("Skontaktuj_sie_z_administratorem_systemu") + ".";
                log.warn("Wystąpił problem z licencją systemu: {}", licenseValidationMessage);
                createAudit( request, false, null, domainName, domainId, null);
                return UserAuthorizationResponse.builder().success(false).license(false).msg(msg).build();
            } else if (!LicenseVerificator.isNextSessionAllowed()) {
                NextSessionNotAllowedException exception = new NextSessionNotAllowedException();
                log.warn("Limit zalogowanych użytkowników wykorzystany.");
                createAudit( request, false, null, domainName, domainId, null);
                return UserAuthorizationResponse.builder().success(false).license(false).msg(exception.getMessageTranslated()).build();
            }

            log.info("fullUsername: " + fullUsername);

            // Authentication runs before the captcha check, so the login method is known for the
            // audit type even when the captcha then rejects the attempt.
            Authenticator authenticator = AuthenticatorFactory.getAuthenticator(principal, session, externalAuthenticationResult);
            authenticationResult = authenticator.authenticate();

            //check captcha only when logging into talrarex
            if (!isExternalDomain) {

                //check if captcha is required
                if (captchaService.requireCaptcha(session)) {
                    // The session-level requirement takes precedence; the submitted captcha must
                    // validate or the attempt ends here.
                    log.info("Captcha is required for current session");
                    //if it is, check if it is valid
                    if (!captchaService.validateCaptcha(captchaId, captcha)) {
                        //if captcha is not valid, reject the login attempt
                        log.warn("Captcha is invalid");
                        createAudit( request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                        // incorrectCaptcha true tells the client the answer was wrong;
                        // requireCaptcha is queried again for the current state.
                        return UserAuthorizationResponse.builder().success(false).license(true).incorrectCaptcha(true)
                                .requireCaptcha(captchaService.requireCaptcha(session)).build();
                    }
                } else if ((captchaService.requireCaptcha(fullUsername)) && (StringUtils.isEmpty(captchaId) || !captchaService.validateCaptcha(captchaId, captcha))) {
                    // The per-user requirement is keyed by fullUsername. An empty captchaId
                    // rejects without calling validateCaptcha, and the response reports
                    // incorrectCaptcha false whether the captcha was missing or invalid.
                    log.info("Captcha is required for {}", fullUsername);
                    createAudit( request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                    return UserAuthorizationResponse.builder().success(false).license(true).incorrectCaptcha(false)
                            .requireCaptcha(captchaService.requireCaptcha(fullUsername)).build();
                }

            }

            // check if user exists
            if (authenticationResult.userExists()) {
                // Reloads the user by object id with its groups, instead of using the user object
                // carried by the authentication result.
                User user = userService.getUser(authenticationResult.getUser().getObjectId(),"groups");

                // Accounts flagged for SSO only are refused for any other login method; the
                // response sets only success, leaving license and captcha fields at the builder
                // defaults.
                if (authenticationResult.getAuthenticationMethod() != AuthenticationInterceptor.LoginType.SSO && user.isOnlySsoLogin()) {
                    log.error("User " + user.getUserName() + " can only log in using SSO login");
                    createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                    return UserAuthorizationResponse.builder().success(false).build();
                }

                /*
                    Check if the user is blocked
                 */

                if(!isExternalDomain) {
                    // Stays empty for SSO and universal-password logins, so those skip the
                    // self-unblock email and every password-policy check below; the block check
                    // still applies to them.
                    Optional<PasswordPolicyProfile> optionalProfile = Optional.empty();
                    if (authenticationResult.getAuthenticationMethod() != AuthenticationInterceptor.LoginType.SSO && 
                            authenticationResult.getAuthenticationMethod() != AuthenticationInterceptor.LoginType.UNIVERSAL_PASSWORD){
                        optionalProfile = passwordProfileResolver.getForUser(user);
                    }

                    log.info("Checking if user {} is blocked", fullUsername);
                    // Runs for every local login of an existing user, whether or not the password
                    // was correct.
                    if (blockedUserService.isUserBlocked((user))) {

                        log.warn("User {} is blocked", fullUsername);

                        // "admin" gets the unblock email whenever a profile exists, even if the
                        // profile disables such emails.
                        if(optionalProfile.isPresent() && (optionalProfile.get().getSendUnblockingEmail() || username.equals("admin"))) {
                            // Sent on a separate thread so the response does not wait for it;
                            // failures are only logged.
                            new Thread( () -> {
                                try {
                                    selfUnblockUserService.sendSelfUnblockEmail(user);
                                } catch (Exception ex) {
                                    log.error("Error while sending self unblock email to user " + username, ex);
                                }
                            }).start();
                        }

                       createAudit( request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());

                        return UserAuthorizationResponse.builder()
                                .success(false)
                                .license(true)
                                .userBlocked(true)
                                .requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
                                .build();
                    }

                    if (optionalProfile.isPresent()) {
                        PasswordPolicyProfile passwordProfile = optionalProfile.get();

                        // The first-login and strength checks run only when the submitted password
                        // hashes to the stored one, so a wrong password skips them.
                        if (user.getPassword().equals(userService.hashPassword(password))) {
                            // User did not change password yet
                            if (passwordProfile.getForcePassChange() && !passwordHistoryService.findLast(user.getObjectId()).isPresent()) {
                                // Forced change applies when the profile demands it and the user
                                // has no password-history entry yet.
                                log.info("First logging in for user {} and parameter 'force password change for first login' = true ", fullUsername);
                                createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                                // Records in the session which account must change its password
                                // before logging in.
                                session.setAttribute("changePasswordUser", user.getUserName());
                                return UserAuthorizationResponse.builder()
                                        .success(false)
                                        .license(true)
                                        .passwordChangeRequired(true)
                                        .requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
                                        .build();
                            }

                            // Checking if current password fulfills profile constraints
                            log.info("Checking requirements with current password for user {}", fullUsername);
                            try {
                                // The validator signals a weak password by throwing
                                // IllegalArgumentException; only that type is caught here, and
                                // other exceptions reach the outer catch.
                                passwordProfileResolver.validatePasswordFulfillingRequirements(passwordProfile, password);
                            } catch (IllegalArgumentException ex) {
                                log.warn("Current password for user {} is not fulfilling password profile requirements", fullUsername);
                                session.setAttribute("changePasswordUser", user.getUserName());
								createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                                return UserAuthorizationResponse.builder()
                                        .success(false)
                                        .license(true)
                                        .weakPassword(true)
                                        .requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
                                        .build();
                            }

                        }

                        // Check if password has expiration date
                        log.info("Checking password expiration for user {}", fullUsername);
                        // Runs whenever a profile exists, regardless of whether the password
                        // matched above.
                        if (passwordHistoryService.hasExpiredPassword(passwordProfile, user)) {
                            log.warn("User {} has expired password", username);
                            // For local logins fullUsername equals the submitted username, whereas
                            // the branches above store the name from the loaded user.
                            session.setAttribute("changePasswordUser", fullUsername);
                            createAudit(request, false, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                            return UserAuthorizationResponse.builder()
                                    .success(false)
                                    .license(true)
                                    .expiredPassword(true)
                                    .requireCaptcha(captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName()))
                                    .build();
                        }
                    }
                 }

                // Reached only after every check above has passed; authenticated() is separate
                // from userExists(), so an existing user can still fail here.
                if (authenticationResult.authenticated()) {
                    // Both counters are reset so neither a block nor a captcha requirement carries
                    // over after a good login.
                    blockedUserService.invalidateFailedLogins(user.getUserName());
                    captchaService.invalidateFailedLogins(sessionId, user.getUserName());

                    UserAuthorizationResponse resp;
                    // License-error case for "admin": login succeeds, but license false and the
                    // raw validation message are returned.
                    if (licenseValidationError && username.equals("admin")) {
                        resp = UserAuthorizationResponse.builder().success(true).license(false).msg(licenseValidationMessage).build();
                    } else {
                        UserAuthorizationResponse.UserAuthorizationResponseBuilder userAuthorizationResponseBuilder = UserAuthorizationResponse.builder().success(true).license(true);
                        // The expiry warning needs an LDAP authenticator, an expires-soon code and
                        // an SSL domain. Short-circuiting means isLdapOverSsl, which parses
                        // domainId as a number, is reached only for LDAP logins.
                        if(isLoginThroughLdap(authenticator) && willLdapPasswordExpireSoon(authenticator) && isLdapOverSsl(domainId)){
                            userAuthorizationResponseBuilder.ldapError(LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON.name());
                        }

                        resp = userAuthorizationResponseBuilder.build();
                    }
                    // The session returned by registration replaces the local variable, so the SSO
                    // attribute below goes into that session.
                    session = authenticationResult.registrateInSession();
                    if (authenticationResult.getAuthenticationMethod() == AuthenticationInterceptor.LoginType.SSO) {
                        // Records which external authenticator supplied the SSO login.
                        session.setAttribute("ssoProvider", externalAuthenticationResult.getAuthenticator());
                    }
                    log.info("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " powiodło się.");
                    try {
                        // A failure while setting the language is logged and does not fail the
                        // login.
                        processLocaleForNewUser(user.getUserName(), AbstractI18N.getFromBrowserSettings(request));
                    } catch (Exception ex) {
                        log.error("Nie można ustawić języka użytkownikowi: " + fullUsername, ex);
                    }
                    // The success audit is written only after the session is registered.
                    createAudit( request, true, principal, domainName, domainId, authenticationResult.getAuthenticationMethod());
                    return resp;
                } else if (!isExternalDomain) {
                    // Only known local users are counted, both for blocking and for captcha;
                    // failures against external domains are not counted.
                    blockedUserService.registerFailedLoginAttempt(user.getUserName());
                    captchaService.registerFailedLoginAttempt(sessionId, user.getUserName());
                    // Recomputed after counting, so the failure response can already ask the
                    // client for a captcha on the next attempt.
                    requireCaptcha = captchaService.requireCaptcha(session) || captchaService.requireCaptcha(user.getUserName());
                }
            } else {
                // An unknown username is counted only against the session.
                captchaService.registerFailedLoginAttempt(sessionId);
                log.warn("User {} not found", fullUsername);
            }

            // Filled by buildUserAuthorizationResponse only for a known LDAP error, then passed on
            // so the audit carries the error details.
            Map<String, Object> ldapError = new HashMap<String, Object>();
            UserAuthorizationResponse authResponse = buildUserAuthorizationResponse(authenticator, requireCaptcha, ldapError).build();
            log.warn("Uwierzytelnienie użytkownika: " + username + " w domenie: " + domainId + " nie powiodło się.");

            createAudit( request, false, principal, domainName, domainId, ldapError, authenticationResult.getAuthenticationMethod());
            return authResponse;


        } catch (Exception ex) {
            // Any failure inside the try is audited with no principal or login type, so the audit
            // user name comes from the request parameter alone.
            log.error(ex.getMessage(), ex);
            createAudit( request, false, null, domainName, domainId, null);
            // Clean up session attributes potentially set during authentication attempt
            if (authenticationResult != null) {
                // Removes session attributes the authentication result may have set.
                authenticationResult.invalidateInSession();
            }
            // license is not set here, so it keeps the builder default.
            return UserAuthorizationResponse.builder().success(false).requireCaptcha(captchaService.requireCaptcha(session)).build();
        }
    }

    /**
     * Overload for audits that carry no LDAP error details.
     */
    private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal, String domainName, String domainId, AuthenticationInterceptor.LoginType loginType){
        createAudit(request, success, principal, domainName, domainId, null, loginType);
    }
    private static void createAudit(HttpServletRequest request, boolean success, WorkflowPrincipal principal, String domainName, String domainId, Map<String, Object> ldapError, AuthenticationInterceptor.LoginType loginType) {
        // Insertion order is kept: username, domainId, user-agent fields, then any error fields.
        Map<String, Object> params = new LinkedHashMap<>();
        String userName = getAuditUserId(request, principal, domainName);
        params.put("username", userName);
        params.put("domainId", domainId == null ? "" : domainId);
        params.putAll(UserAgentUtils.resolveUserAgentAuditParams(request));
        // The three error keys are written only when the LDAP error map has entries.
        if(ldapError != null && !ldapError.isEmpty()) {
            params.put("error_code", ldapError.get("errorCode"));
            params.put("error_message", ldapError.get("rawErrorMessage"));
            params.put("error_explanation", ldapError.get("errorExplanation"));
        }
        // The audit record is only built here and attached to the request under "audit"; a later
        // call on the same request replaces it.
        request.setAttribute("audit", ManualAuditBuilder.getInstance().username(userName).type(getAuditType(loginType)).success(success).params(params).build());
    }

    private static AuditTypes getAuditType(AuthenticationInterceptor.LoginType loginType) {
        // A null login type, used by the early license and exception exits, maps to the plain
        // login audit type.
        if (loginType == null) {
            return AuditTypes.AUDIT_LOG_IN;
        } else if (loginType == AuthenticationInterceptor.LoginType.UNIVERSAL_PASSWORD) {
            return AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD;
        } else if (loginType == AuthenticationInterceptor.LoginType.SSO) {
            return AuditTypes.AUDIT_AUTO_LOG_IN;
        } else {
            return AuditTypes.AUDIT_LOG_IN;
        }
    }

    private static String getAuditUserId(HttpServletRequest request, WorkflowPrincipal principal, String domainName) {
        // The request parameter wins even for external logins, falling back to the principal. For
        // example, param "jsmith" with domain "corp" gives "corp/jsmith"; a blank param and null
        // principal with domain "corp" give "corp/".
        String userName = request.getParameter("username");
        if (StringUtils.isBlank(userName))
            userName = principal==null?"":principal.getUsername();
        if(StringUtils.isNotBlank(domainName))
            userName = domainName + "/" + userName;
        return userName;
    }

    /**
     * Creates a new DBManagement for each lookup.
     */
    private static DomainTable getDomainTable(String domain) {
        DBManagement dbManagement = new DBManagement();
        return dbManagement.getDomain(domain);
    }

    private static void processLocaleForNewUser(final String username, final Locale browserLocale) {
        // The setting check, the save and the notification run inside one Hibernate-managed
        // transaction.
        final TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        template.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // Does nothing unless the browser locale exists, is supported, and the user has no
                // language setting, so an existing choice is never overwritten.
                if (!(browserLocale != null && AbstractI18N.isLocaleSupported(browserLocale)
                        && !hasLanguageSetting(username)))
                    return;
                log.info("Brak ustawień języka dla użytkownika: " + username);
                setUserLocale(username, browserLocale);
                notifyUserAboutLanguage(username);
                log.info("Ustawiono język \"" + browserLocale.getLanguage()
                        + "\" użytkownikowi \"" + username + "\"");
            }
        });
    }

    private static boolean hasLanguageSetting(String username) {
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        String lang = userSettingsService.getSetting(username, UserSettingsService.UserSetting.LANGUAGE);
        // A null or empty stored value counts as no setting.
        return StringUtils.isNotEmpty(lang);
    }

    private static void setUserLocale(String username, Locale locale) {
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        // Only the language code is stored; a de_AT locale saves "de".
        userSettingsService.setUserSetting(username, UserSettingsService.UserSetting.LANGUAGE, locale.getLanguage());
    }

    private static void notifyUserAboutLanguage(String username) {
        // A non-failure notification from "System", sent to the single user so they learn which
        // language was set for them.
        Notification notification = new Notification();
        String languageTranslation = MessageHelper.getMessage("languageName");
        notification.setFailure(false);
        notification.setMessage(MessageHelper.getMessage("newLanguageForUser",
                new Object[]{ languageTranslation }));
        notification.setSender("System");
        NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, username);
        NotificationManager.add(notification, receiver);
    }

    private static UserAuthorizationResponse.UserAuthorizationResponseBuilder buildUserAuthorizationResponse(Authenticator authenticator, Boolean requireCaptcha, Map<String, Object> ldapError) {
        // Base failure response: success false, license true, and the caller's captcha flag.
        UserAuthorizationResponse.UserAuthorizationResponseBuilder uasr = UserAuthorizationResponse.builder().success(false).license(true).requireCaptcha(requireCaptcha);
        LdapErrorCodes error;

        if(authenticator instanceof LdapAuthenticator){
            // Both UNKNOWN and null codes fall through to the generic message and leave ldapError
            // empty, so the audit then gets no error fields.
            if(((LdapAuthenticator)authenticator).getErrorCode() != LdapErrorCodes.UNKNOWN &&
                    (error = ((LdapAuthenticator)authenticator).getErrorCode()) != null) {
                String rawErrorMessage = ((LdapAuthenticator) authenticator).getErrorMessage();
                String errorExplnation = MessageHelper.getMessage(error.getErrorMessage());
                ldapError.put("errorCode", String.valueOf(error.toString()));
                // Drops the first character and the last two; for a 10-character message this
                // keeps indexes 1 through 7.
                ldapError.put("rawErrorMessage", rawErrorMessage.substring(1, rawErrorMessage.length() - 2));
                ldapError.put("errorExplanation", errorExplnation);
                // The client gets the enum name as ldapError and a message joining the generic
                // domain-failure text with the code's own translated text.
                return uasr.ldapError(error.name())
                        .msg(MessageHelper.getMessage("Nie_powiodla_sie_autoryzacja_w_serwerze_domenowym") + ". " +
                                MessageHelper.getMessage(error.getErrorMessage()) + ".");

            } else {
                return uasr.msg(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
            }

        } else {
            // Non-LDAP authenticators always get the generic failure message.
            return uasr.msg(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
        }

    }

    private static void writeResponse(HttpServletResponse response, UserAuthorizationResponse responseObject) throws IOException {
        // Serializes the whole response object to JSON on the response writer.
        response.getWriter().write(mapper.writeValueAsString(responseObject));
    }

    private static boolean isLoginThroughLdap(Authenticator authenticator){
        return authenticator instanceof LdapAuthenticator;
    }

    private static boolean willLdapPasswordExpireSoon(Authenticator authenticator){
        // The cast relies on the caller having checked isLoginThroughLdap first.
        LdapErrorCodes error = ((LdapAuthenticator) authenticator).getErrorCode();
        return error == LdapErrorCodes.LDAP_PASSWORD_EXPIRES_SOON;
    }

    private static boolean isLdapOverSsl(String domainId){
        // domainId must hold a numeric domain id, because Long.parseLong throws
        // NumberFormatException for anything else.
        return SpringContext.getBean(DomainService.class).getDomain(Long.parseLong(domainId)).isLdapOverSsl();
    }
}
