/*
 * Records audit entries when a dashboard or a single gadget has finished loading on the client.
 * Each POST endpoint first finds the item. When the system flag is set, it comes from the current
 * user's system dashboards; otherwise the dashboard service looks it up by numeric id. The
 * endpoint then fills a parameter map describing the item and passes it to the shared audit
 * helper. The helper logs the client-supplied start time, uses the server's current time as the
 * stop time, and marks every entry as successful.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.dashboard.support.UserContext;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DashboardAuditController extends RestSupport {

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private SystemDashboardService systemDashboardService;

    @Autowired
    private UserContext userContext;

    @RequestMapping(value = { "/dashboard/audit" }, method = RequestMethod.POST)
    public @ResponseBody void auditDashboard(@RequestParam String dashboardId, @RequestParam(required = false) boolean system, @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ") Date started) {
        // System dashboards are found by the raw string id together with the user. Regular ones
        // need an id that parses as a Long, so a non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        Dashboard dashboard = system ? 
                systemDashboardService.getSystemDashboardForUser(dashboardId, userContext.getUser()) :
                    dashboardService.getDashboard(Long.valueOf(dashboardId));
        String auditType = "dashboard.audit.dashboardloaded";
        Map<String, Object> params = new HashMap<>();
        params.put("dashboard.audit.dashboardname", dashboard.getName());
        // The gadget count is the length of the dashboard's gadget array, for example 3 for a
        // dashboard holding three gadgets.
        params.put("dashboard.audit.numberofgadgets", dashboard.getGadgets().length);
        audit(started, new Date(), auditType, userContext.getUser().getUserName(), true, params);
    }
    
    @RequestMapping(value = { "/gadget/audit" }, method = RequestMethod.POST)
    public @ResponseBody void auditGadget(@RequestParam String gadgetId, @RequestParam(required = false) boolean system, @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ") Date started) {
        // Optional.get() throws NoSuchElementException when no system gadget with this id is found
        // for the user.
        Gadget gadget = system ? systemDashboardService.findGadgetForUser(userContext.getUser(), gadgetId).get() :
            dashboardService.getGadget(Long.valueOf(gadgetId));
        String auditType = "gadget.audit.gadgetloading";
        // LinkedHashMap keeps insertion order, so the audit params list the name, description and
        // dashboard name, then the properties marker, then each property.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("gadget.audit.gadgetname", gadget.getName());
        params.put("gadget.audit.gadgetdescription", gadget.getDescription());
        params.put("dashboard.audit.dashboardname", gadget.getDashboard().getName());
        if (!gadget.getProperties().isEmpty()) {
            // The empty-valued marker key comes just before the property entries. Property keys
            // are inserted as they are, so a property named like one of the fixed keys overwrites
            // that entry.
            params.put("gadget.audit.gadgetproperties", "");
            // A null property value is recorded as an empty string; any other value is recorded
            // through toString.
            gadget.getProperties().forEach((k, v) -> params.put(k, v.getValue() != null ? v.getValue().toString() : ""));
        }
        audit(started, new Date(), auditType, userContext.getUser().getUserName(), true, params);
    }
    
    /**
     * Builds the audit entry from the given fields through the ManualAuditBuilder singleton and
     * logs it straight away.
     */
    private void audit(Date started, Date stopped, String type, String userName, boolean success, Map<String, Object> params) {
        ManualAuditBuilder.getInstance()
                .type(type)
                .username(userName)
                .success(success)
                .params(params)
                .started(started)
                .stopped(stopped)
                .build()
                .log();
    }
}
