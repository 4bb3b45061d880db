/*
 * Carries proceed's outcome to execute: either just forwardResult, set on a handled conflict, or
 * the process, activity, package and naming fields that fill the view.
 */
package com.talrarex.struts.action;

import lombok.Builder;
import lombok.Data;

import org.apache.struts.action.ActionForward;

@Builder
@Data
class ProcessActivityResult {

    private ActionForward forwardResult;

    private String message;

    private String packageId;
    private String packageVersion;
    private String realUsername;

    private String processId;
    private String activityId;
    private String processDefId;
    private String activityDefId;
    private String processName;

}
