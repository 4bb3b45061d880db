/*
 * Renders the body of one dashboard gadget. The request's `system` flag chooses where the gadget
 * comes from: the system dashboard service, looked up for the current user with a string id, or
 * the regular dashboard service, looked up with a numeric id. Both branches store the same
 * attributes in the request: the gadget object, its JSON DTO, the url and the id. Both then
 * forward to `showGadgetBody`. Services are looked up from `SpringContext` on each request, except
 * the experimental-feature bean, which is cached in a static field.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.GadgetViewController;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.exception.GadgetNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;
import com.valdador.pwfl.dashboard.support.UserContext;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GadgetsAction extends Action {

    /**
     * A single mapper per action instance, reused on every request to serialize the gadget DTO
     * into the `gadget` attribute.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Resolved once, when the class is first initialized, and shared by every instance and
     * request.
     */
    private static final Experimental experimental = SpringContext.getBean(Experimental.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws JsonProcessingException {

        // `Boolean.valueOf(String)` is true only for "true" in any letter case, so a missing
        // parameter or values such as "1" or "yes" take the regular-dashboard branch.
        if (Boolean.valueOf(request.getParameter("system"))) {
            String gadgetId = request.getParameter("gadget");
            String url = request.getParameter("url");
            // The lookup is scoped to the current user. An empty result for this user ends the
            // request with `GadgetNotFoundException` rather than a null gadget.
            User user = SpringContext.getBean(UserContext.class).getUser();
            Optional<SystemDashboardGadget> gadgetOptional = SpringContext
                    .getBean(SystemDashboardService.class)
                    .findGadgetForUser(user, gadgetId);
            if (!gadgetOptional.isPresent()) {
                throw new GadgetNotFoundException(gadgetId);
            }
            SystemDashboardGadget gadget = gadgetOptional.get();
            // The raw object stored under `GADGE_ATTRIBUTE` is what
            // `GadgetsIntroductionAction.getGadget()` reads back from request scope, so this
            // attribute must be set before that action runs in the same request.
            request.setAttribute(GadgetViewController.GADGE_ATTRIBUTE, gadget);
            request.setAttribute("gadget", mapper.writeValueAsString(GadgetDto.create(gadget)));
            request.setAttribute("gadgetUrl", url);
            request.setAttribute("gadgetId", gadgetId);
            // The generation timestamp is only exposed while the `NEW_DASHBOARD` feature is off.
            if (!experimental.hasFeature(ExperimentalFeature.NEW_DASHBOARD))
                request.setAttribute("generateDate", getCurrentDate());
        } else {
            // A missing or non-numeric `gadget` parameter makes `Long.valueOf` throw
            // `NumberFormatException` before any lookup.
            Long gadget = Long.valueOf(request.getParameter("gadget"));
            String url = request.getParameter("url");

            Gadget instance = SpringContext.getBean(DashboardService.class).getGadget(gadget);
            // A null from `getGadget` is reported as a removed gadget.
            if (instance == null) {
                throw new IllegalStateException("Gadget does not exists anymore");
            }
            request.setAttribute(GadgetViewController.GADGE_ATTRIBUTE, instance);
            request.setAttribute("gadget", mapper.writeValueAsString(GadgetDto.create(instance)));
            request.setAttribute("gadgetUrl", url);
            // Here `gadgetId` is stored as a `Long`, while the system branch stores a `String`, so
            // views see different types depending on the branch.
            request.setAttribute("gadgetId", gadget);
            if (!experimental.hasFeature(ExperimentalFeature.NEW_DASHBOARD))
                request.setAttribute("generateDate", getCurrentDate());
        }

        return mapping.findForward("showGadgetBody");
    }

    /**
     * Creates a new `SimpleDateFormat` on each call, so no formatter instance is shared between
     * concurrent requests. The pattern yields milliseconds and a numeric zone offset such as
     * "+0100".
     */
    private String getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Uses the JVM default zone, so the offset reflects the server's zone, not the client's.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date());
    }
}
