/*
 * Prepares the gadget introduction view. It reads the gadget that an earlier step stored in
 * request scope under `GADGE_ATTRIBUTE`, decides whether the current user owns that gadget's
 * dashboard, and exposes the answer as the boolean `owner` attribute before forwarding to
 * `showGadgetIntroductionBody`. It works only within a gadget request where that attribute was
 * already set.
 */
package com.talrarex.struts.action;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.web.GadgetViewController;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class GadgetsIntroductionAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        Gadget gadget = getGadget();
        request.setAttribute("owner", isOwner(gadget.getDashboard()));
        return mapping.findForward("showGadgetIntroductionBody");
    }

    /**
     * Reads the attribute through Spring's thread-bound `RequestContextHolder` rather than the
     * `request` argument. It throws `IllegalStateException` when the attribute is absent, so
     * callers never receive a null gadget.
     */
    protected Gadget getGadget() {
        Gadget gadget = (Gadget) RequestContextHolder.getRequestAttributes()
                .getAttribute(GadgetViewController.GADGE_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (gadget == null) {
            throw new IllegalStateException("Could not find gadget attribute [" + GadgetViewController.GADGE_ATTRIBUTE + "] in request. "
                    + "This method cannot be called outside of gadget request.");
        } else {
            return gadget;
        }
    }


    /**
     * System dashboards always count as not owned. Any other dashboard is cast to `UserDashboard`
     * and owned only when the user names are equal by case-sensitive `equals`, so "Ann" and "ann"
     * differ. A null dashboard fails the `Assert` with `IllegalArgumentException`.
     */
    private boolean isOwner(Dashboard dashboard){
        Assert.notNull(dashboard, "Dashboard must not be null");
        if (dashboard instanceof SystemDashboard) {
            return false;
        } else {
            UserInfo current = UserContext.current().getUser();
            User owner = ((UserDashboard) dashboard).getOwner();
            return current.getUserName().equals(owner.getUserName());
        }
    }
}
