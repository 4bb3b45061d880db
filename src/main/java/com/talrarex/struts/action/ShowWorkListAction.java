/*
 * Serves the work list tab, and each request first clears the sequential-activity cache entry for
 * the session id. With redirect=ShowCalendar.do it builds one page of the user's assigned
 * activities, filtered by date, process and activity. Paging, export and sort come from the
 * displaytag parameters of the "task" table, and the page forwards to "assignmentList". Otherwise
 * a refresh or activity-state request is stored in the session and answered with a browser
 * redirect to the list, and a plain request forwards to "userActivitiesList".
 */
package com.talrarex.struts.action;

import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.util.ActivityAssignment;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowWorkListAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(ShowWorkListAction.class);
    /**
     * Fetched once from the Spring context when the class loads and shared by all instances.
     */
    private static SequentialActivityCache sequentialActivityCache =
            SpringContext.getBean(SequentialActivityCache.class);

    /**
     * Set only through the second constructor; if either one is set, every call of execute takes
     * the redirect branch.
     */
    private boolean refreshActivities;
    private String activityState;

    public ShowWorkListAction() {
    }

    public ShowWorkListAction(boolean refreshActivities, String activityState) {
        this.refreshActivities = refreshActivities;
        this.activityState = activityState;
    }

    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        log.trace("******************** ShowWorkListAction ********************");

        HttpSession session = request.getSession(false);

        // This runs before any branch, so both the calendar list and the redirect start with a
        // cleared cache for this session.
        sequentialActivityCache.invalidate(session.getId());

        String redirectParameter = request.getParameter("redirect");

        if ((redirectParameter != null) && (redirectParameter.equals("ShowCalendar.do"))) {
            return getActionForwardForCalendar(mapping, form, request, response, session);
        }

        request.setAttribute("activeTab", "ShowWorkListAction.do");

        // Any of the four sources enters the branch. The refresh flag is set only for a request
        // value "true" (any case) or the field. The state is stored only from the request
        // parameter, so a state given only through the field redirects without storing anything.
        if (StringUtils.isNotBlank(request.getParameter("refreshActivities")) || refreshActivities ||
                StringUtils.isNotBlank(request.getParameter("activityState")) || 
                StringUtils.isNotBlank(activityState)) {
            
            if ((StringUtils.isNotBlank(request.getParameter("refreshActivities")) && request.getParameter("refreshActivities").equalsIgnoreCase("true")) || refreshActivities) {
                session.setAttribute("refreshActivities", true);
            }
            if(StringUtils.isNotBlank(request.getParameter("activityState"))){
                session.setAttribute("activityState", request.getParameter("activityState"));
            }
            // The redirect makes the browser request the list again without the refresh and state
            // parameters. Unless the fields are set, the next call takes the plain forward.
            return new ActionForward("/ShowWorkListAction.do", true);
        }

        return mapping.findForward("userActivitiesList");
    }

    /**
     * Builds the calendar's assignment list. Displaytag encodes the paging, export and sort
     * parameter names for the "task" table id, so the page must use the same id.
     */
    private ActionForward getActionForwardForCalendar(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            HttpSession session)
            throws BaseException {

        String sExternalClick = (String) session.getAttribute("externalClick");

        // The externalClick marker is cleared only when it equals "ShowWorkList" ignoring case;
        // other values stay.
        if (sExternalClick != null) {
            if (sExternalClick.compareToIgnoreCase("ShowWorkList") == 0) {
                // reset
                session.setAttribute("externalClick", null);
            }
        }
        String userName = (String) session.getAttribute("username");

        // Read rows number for page
        boolean bExport = false;
        int iPageSize = UsersManagement.getUserDefinedPageSize(userName);
        int iMaxPageSize = 0;
        int iOffset = -1;
        int iPageNr = -1;

        //1-DESC   2-ASC
        int iSortColumnNr = 0, iSortOrderType = 0;
        String sOrderBy = "";

        log.debug("Assignment list starts");
        String activityDefId = request.getParameter("activityId");
        log.debug("activityDefId: " + activityDefId);
        String processDefId = request.getParameter("processKey");
        log.debug("processDefId: " + processDefId);
        String processName = request.getParameter("procName");
        log.debug("processName: " + processName);
        String sDate = request.getParameter("date");
        log.debug("date: " + sDate);

        try {
            //wyglad namespace_r[r]_n[n]_p
            String pageNr = new ParamEncoder("task").encodeParameterName("p");
            log.debug("pageNr:" + pageNr);
            String sVal = request.getParameter(pageNr);
            log.debug("sVal:" + sVal);
            // A missing or non-numeric page makes parseInt throw, leaving iOffset and iPageNr at
            // -1. Page 3 with page size 20 gives offset 40; page 0 would give -20 and is raised to
            // 0.
            iPageNr = Integer.parseInt(sVal);
            iOffset = (iPageNr - 1) * iPageSize;
            if (iOffset < 0) {
                iOffset = 0;
            }
        } catch (Exception e) {
            log.debug("Blad, Brak paging");
        }
        try{
            //wyglad namespace_r[r]_n[n]_p
            String exportType =  new ParamEncoder("task").encodeParameterName("e");
            log.debug("exportType:" + exportType);
            String sVal = request.getParameter(exportType);
            log.debug("sVal:" + sVal);
            // Any value of the export parameter, even an empty one, turns on export.
            if(sVal!=null)
                bExport = true;
        }catch(Exception e){
            log.debug("Blad, brak exportu");
        }
        try {
            //wyglad namespace_r[r]_n[n]_p
            String sOrder = new ParamEncoder("task").encodeParameterName("o");
            String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
            log.debug("sOrder:" + sOrder);
            String sOrderVal = request.getParameter(sOrder);
            String sSortColumnNrVal = request.getParameter(sSortColumnNr);
            log.debug("sOrderVal:" + sOrderVal);
            // Without an order value the default is column 3, descending. A given order with a
            // missing or non-numeric column throws, and the catch sets the same default.
            if (sOrderVal != null) {
                iSortOrderType = Integer.parseInt(sOrderVal);
                iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
            } else {
                iSortOrderType = 1;
                iSortColumnNr = 3;
            }
        } catch (Exception e) {
            //brak sort , takie zadania do paging
            iSortOrderType = 1;
            iSortColumnNr = 3;
            log.warn("Blad, brak sort");
        }
        // Order 0 leaves sOrderBy empty, so no ORDER BY is sent. Columns outside 0 to 2 sort by
        // start time, and an order other than 1 or 2 adds no direction. For example, o=2 and s=2
        // give " ORDER BY actname ASC ".
        if (iSortOrderType != 0) {
            switch (iSortColumnNr) {
                case 0:
                    sOrderBy = " ORDER BY procname ";
                    break;
                case 1:
                    sOrderBy = " ORDER BY procdescr ";
                    break;
                case 2:
                    sOrderBy = " ORDER BY actname ";
                    break;
                case 3:
                default:
                    sOrderBy = " ORDER BY actstarttime ";
                    break;
            }
            //2-asc, 1-desc
            if (iSortOrderType == 2) {
                sOrderBy += "ASC ";
            } else if (iSortOrderType == 1) {
                sOrderBy += "DESC ";
            }
        }


        List<ActivityAssignment> assignments = new ArrayList<ActivityAssignment>(); // list to display
        //get list of open activities for the user
        try {
            // No date means startDate 0. A non-numeric date throws into the catch below, leaving
            // an empty list and iMaxPageSize 0.
            long startDate = 0;
            if (org.apache.commons.lang.StringUtils.isNotEmpty(sDate)) {
                startDate = Long.parseLong(sDate);
            }
            // count and get activities
            iMaxPageSize = ActivityMisc.countActivitiesAssignedToUser(userName, startDate, processDefId, activityDefId);
            // Export fetches every row as one page: offset 0 and a page size equal to the total
            // count.
            if(bExport){
                iOffset=0;
                iPageSize=iMaxPageSize;
            }
            List<Map<String, Object>> result =ActivityMisc.getActivitiesAssignedToUser(userName, sOrderBy ,iOffset, iPageSize, startDate, processDefId, activityDefId);
            
            // Each row's activid is passed as the assignment id, and actstarttime in epoch
            // milliseconds becomes a Date; every entry links back to this action.
            assignments = new ArrayList<ActivityAssignment>(result.size()); // list to display
            for (Map<String, Object> resultElement : result) {
                String assgid = (String) resultElement.get("activid");
                String procid = (String) resultElement.get("procid");
                String procname = (String) resultElement.get("procname");
                String procdescr = (String) resultElement.get("procdescr");
                String actname = (String) resultElement.get("actname");
                Long actstarttime = (Long) resultElement.get("actstarttime");
                assignments.add(new ActivityAssignment(procid,
                        procname,
                        procdescr,
                        assgid,
                        actname,
                        new Date(actstarttime.longValue()),
                        "ShowWorkListAction.do"));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        log.debug("Assignment list complete");
        // This call sits outside the try, so a failure here propagates from execute instead of
        // giving an empty list.
        String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userName);
        // Sizes go to the page as strings; after an export, iPageSize equals the total count.
        request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
        request.setAttribute("iPageSize", new Integer(iPageSize).toString());
        request.setAttribute("realusername", sRealName);
        request.setAttribute("assignments", assignments);
        request.setAttribute("activeTab", "ShowWorkListAction.do");
        return mapping.findForward("assignmentList");
    }
}
