/*
 * Exposes user blocking endpoints under "users". A self-unblock link takes a token, stores a
 * result message in the session, and redirects to the application root. A JSON check reports
 * whether a user is blocked, and two admin POST actions block or unblock a user. The admin actions
 * load the user, prepare an audit entry before the rights check, and store a success or failure
 * audit under the request attribute "audit". They fail when the user is already in the requested
 * state.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("users")
public class BlockUserController {

    private static final Logger log = LoggerFactory.getLogger(BlockUserController.class);

    @Autowired
    private SelfUnblockUserService selfUnblockUserService;

    @Autowired
    private BlockedUserService blockedUserService;

    @Autowired
    private UserService userService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @RequestMapping("unblock/{token}")
    public void selfUnblock(@PathVariable("token") final String token, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        // The session is taken before the try block so that both outcomes can leave "message" and
        // "messageSuccess" in it, where the page shown after the redirect can read them.
        final HttpSession session = request.getSession();
        try {
            selfUnblockUserService.unblock(token);
            session.setAttribute("message", MessageHelper.getMessage("Konto_zostalo_odblokowane"));
            session.setAttribute("messageSuccess", true);
        } catch (Exception ex) {
            // Any exception from the unblock service is logged and becomes a failure message
            // instead of an error response, so the redirect below runs on both paths.
            log.error(ex.getMessage(), ex);
            session.setAttribute("message", MessageHelper.getMessage("Konto_nie_zostalo_odblokowane"));
            session.setAttribute("messageSuccess", false);
        }
        response.sendRedirect(request.getContextPath() + "/");
    }

    /**
     * Returns a one-entry JSON object, for example {"isBlocked": true} for a blocked user and
     * {"isBlocked": false} otherwise, and reads the user and its block state inside one
     * transaction.
     */
    @Transactional
    @ResponseBody
    @RequestMapping("blocked/{userId}")
    public Map<String, Boolean> isBlocked(@PathVariable Long userId) {
        final User user = userService.getUser(userId, "groups");
        final boolean isBlocked = blockedUserService.isUserBlocked(user);
        return ImmutableMap.of("isBlocked", isBlocked);
    }

    @Transactional
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "unblock/{userId}", method = RequestMethod.POST)
    public void unblockUser(final HttpServletRequest request, @PathVariable Long userId) {
        final User user = userService.getUser(userId, "groups");
        // The audit builder is created before the rights check, so the failure callback handed to
        // that check can use it.
        AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UNLOCK_USER_BY_ADMIN)
                .params(ImmutableMap.of("userId", user.getUserName()));
        // The lambda stores a failure audit on the request; AuthorizationHelper decides whether
        // and when it runs.
        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", builder.buildFailure()));
        try {
            final boolean isBlocked = blockedUserService.isUserBlocked(user);
            // Unblocking a user who is not blocked is treated as an error: the exception reaches
            // the catch below, which records a failure audit and rethrows it, so the caller does
            // not get the 200 status.
            if (!isBlocked) {
                throw new RuntimeException("User " + user.getUserName() + " is not blocked");
            }
            blockedUserService.unblockUser(user);
            request.setAttribute("audit", builder.buildSuccess());
        } catch (Exception ex) {
            request.setAttribute("audit", builder.buildFailure());
            // The rethrow lets the exception escape the transactional method, so Spring's default
            // rollback on runtime exceptions applies and the request ends in an error.
            throw ex;
        }
    }

    @Transactional
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "block/{userId}", method = RequestMethod.POST)
    public void blockUser(final HttpServletRequest request, @PathVariable Long userId) {
        final User user = userService.getUser(userId, "groups");
        AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_BLOCK_USER_BY_ADMIN)
                .params(ImmutableMap.of("userId", user.getUserName()));
        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", builder.buildFailure()));
        try {
            final boolean isBlocked = blockedUserService.isUserBlocked(user);
            // This mirrors the unblock check: blocking a user who is already blocked throws, is
            // audited as a failure, and is rethrown by the catch below.
            if (isBlocked) {
                throw new RuntimeException("User " + user.getUserName() + " is already blocked");
            }
            blockedUserService.blockUserByAdmin(user);
            request.setAttribute("audit", builder.buildSuccess());
        } catch (Exception ex) {
            request.setAttribute("audit", builder.buildFailure());
            throw ex;
        }
    }

}
