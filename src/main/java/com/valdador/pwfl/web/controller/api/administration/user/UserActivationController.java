/*
 * Activates a user account and attaches it to a named group through one POST to "activation", with
 * both service calls inside a single Spring transaction. The administration rights check comes
 * first, and its callback stores a failure audit. The request's "audit" attribute ends as success
 * only if activation and group attachment both return. Any exception is stored as a failure audit
 * and rethrown.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("activation")
public class UserActivationController {

    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private UserService userService;

    @Transactional
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.POST)
    public void activate(HttpServletRequest request, @RequestParam String username, @RequestParam String groupNameToAttach) throws GroupNotFoundException {

        // The audit records the user name under the key "userId", together with the target group.
        AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ACTIVATE_USER)
                .params(ImmutableMap.of("userId", username, "groupToAttach", groupNameToAttach));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
        try {
            // Activation runs before the group attachment, so a GroupNotFoundException from the
            // second call arrives after activateUser has already been called.
            userService.activateUser(username);
            userService.addUserToGroup(username, groupNameToAttach);

            request.setAttribute("audit", builder.buildSuccess());
        } catch (Exception ex) {
            request.setAttribute("audit", builder.buildFailure());
            throw ex;
        }
    }

}
