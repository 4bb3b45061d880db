/*
 * Two POST endpoints hand a deactivation request to UserService after writing the audit parameters
 * and checking full administration rights. change activates the user first and then runs the
 * deactivate path with the same body, so it writes the parameters and checks the rights a second
 * time.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Deactivates a user, or changes the deactivation of a deactivated one: the user is activated again (which the
 * licence may refuse) and deactivated as requested. AuditFilter audits both paths (AuditUrls), with the request's
 * users, flags and process assignments as the audit's extra parameters.
 */
@Controller
@RequestMapping("userdeactivation")
public class UserDeactivationController {

    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private UserService userService;

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "deactivate", method = RequestMethod.POST)
    public void deactivate(HttpServletRequest request, @RequestBody DeactivationDto deactivationDto) {
        // The parameters are written before the rights check, so a refused request is audited with
        // the same details as a successful one.
        setAuditExtraParam(request, deactivationDto);
        authorizationHelper.assertFullAdministrationRights(() -> {});
        userService.deactivateUser(DeactivationDto.convertToDeactivation(deactivationDto));
        // Set only after deactivateUser returns without throwing; a request that fails on the
        // rights check or in the service leaves the attribute unset.
        request.setAttribute("auditSuccess", true);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "change", method = RequestMethod.POST)
    public void change(HttpServletRequest request, @RequestBody DeactivationDto deactivationDto) {
        setAuditExtraParam(request, deactivationDto);
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Activation comes first because deactivate expects an active user; if activation throws,
        // for example when the licence refuses it, nothing is deactivated.
        userService.activateUser(deactivationDto.getUserName());
        deactivate(request, deactivationDto);
    }

    /**
     * The parameters that DeactivateUserFormatter and EditDeactivatedUserFormatter read; processAssignment lists each
     * activity as "processDefId/activityDefId: user, user".
     */
    private static void setAuditExtraParam(HttpServletRequest request, DeactivationDto dto) {
        // Walks process, then participant, then activity, joining one entry per activity with ";
        // ". For example, activities A1 and A2 of P1 with assignees u1, u2 and u3 give "P1/A1: u1,
        // u2; P1/A2: u3". A process without participants adds nothing.
        String processAssignment = dto.getProcesses().stream()
                .flatMap(process -> process.getChildren().stream()
                        .flatMap(participant -> participant.getChildren().stream())
                        .map(activity -> process.getProcessDefId() + "/" + activity.getActivityDefId() + ": "
                                + String.join(", ", activity.getAssignments())))
                .collect(Collectors.joining("; "));
        // A LinkedHashMap keeps the keys in insertion order, so joinParams writes them in this
        // order; the key names are what the formatters look up, so renaming one breaks its lookup.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("deactivatedUsername", dto.getUserName());
        params.put("delegationUser", dto.getDelegationUser());
        params.put("notificationUser", dto.getNotificationUser());
        params.put("viewUser", dto.getViewUser());
        params.put("reportUser", dto.getReportUser());
        params.put("otherAcitivitiesUser", dto.getOtherAcitivitiesUser());
        params.put("skipSubstitutions", dto.getSkipSubstitutions());
        params.put("skipNotifications", dto.getSkipNotifications());
        params.put("processAssignment", processAssignment);
        request.setAttribute("auditExtraParam", AuditBuilder.joinParams(params));
    }
}
