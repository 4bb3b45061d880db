/*
 * Declares reading a request's application-enctype parameters as one string, formatting such a
 * string, and testing for one parameter.
 */
package com.valdador.pwfl.audit.form;

import javax.servlet.http.HttpServletRequest;

public interface RequestParamsHandler {

    String getApplicationEnctypeParamsString(HttpServletRequest request);

    String format(String paramsString);

    boolean isApplicationEnctypeParamPresent(HttpServletRequest request, String param);

}
