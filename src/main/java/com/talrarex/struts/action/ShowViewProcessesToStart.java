/*
 * Records a successful audit entry for entering the create-process tab, then forwards to
 * "showViewProcessesToStart" without checking any rights or reading any request input.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowViewProcessesToStart extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ENTER_CREATE_PROCESS_TAB);
        // The audit result is only placed on the request under "audit" and is left for the view to
        // use.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return mapping.findForward("showViewProcessesToStart");
    }
}
