/*
 * A single GET endpoint, authorization/adminMode, that returns true only when
 * Authorization.checkRight gives the current user the FULL level on the system admin right. It
 * wraps an SQLException from that check in a ServiceException with a localized message that names
 * the user.
 */
package com.valdador.pwfl.web.controller.api.authorization;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("authorization")
public class AuthorizationController {

    @Autowired
    private MessageHelperBean messageHelper;

    @RequestMapping(value = "adminMode", method = RequestMethod.GET)
    public @ResponseBody boolean isUserAdmin(){
        final String userName = UserContext.current().getUser().getUserName();
        try {
            // Any level below Authorization.FULL, including partial rights, yields false.
            return Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false) == Authorization.FULL;
        } catch (SQLException e) {
            throw new ServiceException(messageHelper.getMessage("Blad_przy_sprawdzaniu_uprawnien_dla_uzytkownika", userName), e);
        }
    }


}
