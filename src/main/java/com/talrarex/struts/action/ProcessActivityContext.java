/*
 * Groups process and activity ids, user, locale, message, servlet request and session, view id and
 * source into one Lombok value with a builder and accessors.
 */
package com.talrarex.struts.action;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
class ProcessActivityContext {

    private String processId;
    private String activityId;
    private String username;
    private Locale locale;
    private String message;
    private HttpServletRequest request;
    private HttpSession session;
    /**
     * A boxed Long, so the view id stays null when the builder never sets it.
     */
    private Long viewId;
    private String source;

}
