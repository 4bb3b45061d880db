/*
 * Handles a link that carries an unblock token. It asks SelfUnblockUserService to unblock the
 * account, stores a localized result message and a success flag in the session, and then redirects
 * to the application root, where that message can be shown. Any exception from the service counts
 * as failure: it is logged, and the failure message is stored instead. Either way the request ends
 * in the same redirect.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.security.service.SelfUnblockUserService;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("unblock")
public class SelfUnblockController {

    private static final Logger log = LoggerFactory.getLogger(SelfUnblockController.class);

    @Autowired
    private SelfUnblockUserService selfUnblockUserService;

    /**
     * No HTTP method is restricted, so any method on unblock/{token} reaches this handler.
     */
    @RequestMapping("{token}")
    public void unblock(@PathVariable("token") String token, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // the result message is shown after the redirect, so a session must exist
        HttpSession session = request.getSession(true);
        try {
            selfUnblockUserService.unblock(token);
            // These attributes are set only after unblock returns normally. If it throws, the
            // catch block sets both attributes to the failure values instead.
            session.setAttribute("message", MessageHelper.getMessage("Konto_zostalo_odblokowane"));
            session.setAttribute("messageSuccess", true);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            session.setAttribute("message", MessageHelper.getMessage("Konto_nie_zostalo_odblokowane"));
            session.setAttribute("messageSuccess", false);
        }
        // The context path prefix keeps the redirect correct when the application is deployed
        // under a non-root path. For example, a context path of "/app" gives "/app/".
        response.sendRedirect(request.getContextPath() + "/");
    }
}
