package com.valdador.pwfl.web.controller.api.administration.user;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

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
 * licence may refuse) and deactivated as requested. AuditFilter audits both paths (AuditUrls).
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
        authorizationHelper.assertFullAdministrationRights(() -> {});
        userService.deactivateUser(DeactivationDto.convertToDeactivation(deactivationDto));
        request.setAttribute("auditSuccess", true);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "change", method = RequestMethod.POST)
    public void change(HttpServletRequest request, @RequestBody DeactivationDto deactivationDto) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        userService.activateUser(deactivationDto.getUserName());
        deactivate(request, deactivationDto);
    }
}
