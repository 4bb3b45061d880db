/*
 * Base class for the REST controllers that holds shared services and offers helpers for the
 * current user, user lookup by name, localized messages and binding-error conversion. Messages are
 * resolved in the locale that LocaleContextHolder holds for the current thread.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.web.support.RestError;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.support.UserContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

public abstract class RestSupport {

    @Autowired
    private UserService userService;

    @Autowired
    private UserContext userContext;

    @Autowired
    private MessageSource messageSource;

    protected UserService getUserService() {
        return userService;
    }

    protected UserContext getUserContext() {
        return userContext;
    }

    protected User getCurrentUser() {
        return userContext.getUser();
    }

    /**
     * A null or blank name returns the current user. Otherwise the user is loaded with its groups,
     * and an unknown name raises IllegalArgumentException.
     */
    protected User getUser(String username) {
        if (StringUtils.hasText(username)) {
            User user = userService.getUser(username, "groups");
            if (user == null) {
                throw new IllegalArgumentException("User [" + username + "] does not exists");
            }
            return user;
        }
        return userContext.getUser();
    }

    protected MessageSource getMessageSource() {
        return messageSource;
    }

    protected String getMessage(String code, Object... arguments) {
        return messageSource.getMessage(code, arguments, LocaleContextHolder.getLocale());
    }

    /**
     * Copies each field error into the given error's collection, keyed by field name and resolved
     * to a localized message. Global errors that are not tied to a field are not copied.
     */
    protected void parseErrors(RestError error, BindingResult result) {
        for (FieldError err : result.getFieldErrors()) {
            error.getErrors().put(err.getField(), messageSource.getMessage(err, LocaleContextHolder.getLocale()));
        }
    }

}
