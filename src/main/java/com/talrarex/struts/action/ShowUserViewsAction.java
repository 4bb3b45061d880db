/*
 * Shows the logged-in user either a list of saved search views or a paged table of current
 * activity statuses, depending on the "type" parameter. With no type, the overview page is
 * prepared and an open-views audit entry is recorded. "completed" reads the displaytag paging and
 * sorting parameters and loads one page of statuses with a matching total count. Any other type
 * loads saved views, translates their names and descriptions, and sorts them. Missing sessions,
 * denied rights and every exception lead to the "welcome" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;

public class ShowUserViewsAction extends Action {

    public static final Logger LOG = Logger.getLogger(ShowUserViewsAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        LOG.trace("******************** ShowUserViewsAction ********************");
        try {
            HttpSession session = request.getSession(Boolean.FALSE);
            // A request without a session or without a "username" attribute is sent to "welcome"
            // without further checks.
            if (session != null && session.getAttribute("username") != null) {
                String sUserName = (String) session.getAttribute("username");
                // The views right is enforced only when the OPTIONAL_VIEWS_RIGHT system parameter
                // is on. In that case PARTIAL or FULL is required.
                if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
                    int rights = Authorization.checkRight(RightTreeBuilder.builder().system().views().build(), sUserName, false, false);
                    if (rights != Authorization.PARTIAL && rights != Authorization.FULL) {
                        return mapping.findForward("welcome");
                    }
                }
                String type = request.getParameter("type");
                // With no type, both private and public flags are set, ViewAll comes from
                // showAllViews, and a successful audit entry is attached for the JSP.
                if (type == null) {
                    request.setAttribute("ViewPrivate", "true");
                    request.setAttribute("ViewPublic", "true");
                    request.setAttribute("ViewAll", showAllViews(sUserName));
                    request.setAttribute("activeTab", "WorkflowViews.do");
                    AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_OPEN_VIEWS);
                    request.setAttribute("audit", auditBuilder.buildSuccess());
                    return mapping.findForward("showUserViews");

                } else {
                    // Both branches use the page size stored for this user.
                    int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);
                    int totalCount = 0;
                    if (type.compareToIgnoreCase("completed") == 0) {
                        // ParamEncoder derives the displaytag parameter names for the table
                        // "statusesTable", so the page "p", order "o" and sort "s" values are read
                        // under the names that table sends.
                        ParamEncoder paramEncoder = new ParamEncoder("statusesTable");
                        String pageNumber = request.getParameter(paramEncoder.encodeParameterName("p"));
                        String orderProperty = request.getParameter(paramEncoder.encodeParameterName("o"));
                        String sortProperty = request.getParameter(paramEncoder.encodeParameterName("s"));
                        String statusType = request.getParameter("status_type");

                        int firstResult = 0;
                        if (!Tools.isNullOrEmpty(pageNumber)) {
                            // Page numbers start at 1. For example, page 3 with a page size of 20
                            // gives firstResult (3-1)*20 = 40, and no page gives 0. A non-numeric
                            // page throws, and the catch below sends the user to "welcome".
                            firstResult = (Integer.parseInt(pageNumber) - 1) * pageSize;
                        }

                        // Process statuses
                        List<ActivityStatusExtended> statuses;

                        boolean orderAscending = false;
                        if (!Tools.isNullOrEmpty(orderProperty)) {
                            // Only the order value 2 means ascending. A missing value or any other
                            // number gives descending.
                            orderAscending = Integer.parseInt(orderProperty) == 2;
                        }

                        if (Tools.isNullOrEmpty(sortProperty)) {
                            sortProperty = "createDate";
                        }

                        // With no status_type all current statuses are listed. Otherwise the
                        // single type built from the parameter filters both the page query and the
                        // count, so totalCount matches the filtered rows.
                        if (Tools.isNullOrEmpty(statusType)) {
                            statuses = ActivityStatusManagerExtended.getAllActivitiesCurrentStatusWithNames(sUserName,
                                    firstResult, pageSize, sortProperty, orderAscending);
                            totalCount = ActivityStatusManagerExtended.countAllActivitiesCurrentStatus(sUserName).intValue();
                        } else {
                            ActivityStatusType[] activityStatusTypes = new ActivityStatusType[1];
                            activityStatusTypes[0] = ActivityStatusType.createActivityStatus(statusType);
                            statuses = ActivityStatusManagerExtended.getActivitiesCurrentStatusWithNames(sUserName, activityStatusTypes,
                                    firstResult, pageSize, sortProperty, orderAscending);
                            totalCount = ActivityStatusManagerExtended.countActivitiesCurrentStatus(sUserName, activityStatusTypes)
                                    .intValue();
                        }

                        request.setAttribute("completedTasksView", "true");
                        request.setAttribute("status_type", statusType);
                        request.setAttribute("statuses", statuses);

                        // Common
                        request.setAttribute("pageSize", pageSize);
                        request.setAttribute("totalCount", totalCount);
                        request.setAttribute("firstResult", firstResult);

                    } else {
                        DBManagement dbManagement = new DBManagement(request);
                        List<UserSearchViewTable> alUserViews = null;
                        if (type.compareToIgnoreCase("all") == 0) {
                            // "all" needs FULL on "System", as decided by showAllViews. Otherwise
                            // the user goes to "welcome".
                            if (!"true".equals(showAllViews(sUserName))) {
                                return mapping.findForward("welcome");
                            }
                            alUserViews = dbManagement.GetAllUserSearchViews();
                            request.setAttribute("showAllViews", true);
                        } else {
                            alUserViews = dbManagement.GetAllUserSearchViewsForUserWithType(sUserName, type);
                            request.setAttribute("showAllViews", false);
                        }
                        if (alUserViews != null) {
                            // The whole list is passed on unpaged. Its size becomes iMaxPageSize,
                            // and pageSize is passed alongside it.
                            totalCount = alUserViews.size();
                        }
                        ViewService viewService = ServiceFactory.getViewService();
                        for (UserSearchViewTable userView : alUserViews) {
                            // Names and descriptions are replaced with their translations before
                            // sorting, so the order follows the translated names.
                            userView.setViewDescr(
                                    viewService.getViewTranslation(userView.getId(), TranslatedFieldType.DESCRIPTION));
                            userView.setViewName(viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME));
                        }
                        // The comparator comes from CollatorInstance instead of plain String
                        // ordering.
                        alUserViews.sort(Comparator.comparing(UserSearchViewTable::getViewName, CollatorInstance.get()));
                        request.setAttribute("iMaxPageSize", String.valueOf(totalCount));
                        request.setAttribute("iPageSize", String.valueOf(pageSize));
                        request.setAttribute("alUserViews", alUserViews);
                    }
                    // Boolean.valueOf gives true only for "true" in any letter case. A missing
                    // parameter gives false, which selects "showTypedUserViews" instead of
                    // "showTypedUserViewsTable".
                    boolean tableRequest = Boolean.valueOf(request.getParameter("tableRequest"));

                    request.setAttribute("activeTab", "WorkflowViews.do");

                    if (tableRequest) {
                        return mapping.findForward("showTypedUserViewsTable");
                    } else {
                        return mapping.findForward("showTypedUserViews");
                    }
                }

            } else {
                return mapping.findForward("welcome");
            }
        } catch (Exception e) {
            // Every exception from the whole action, parsing errors included, is logged and
            // answered with "welcome".
            LOG.error(e.getMessage(), e);
            return mapping.findForward("welcome");
        }
    }

    /**
     * Returns the string "true" only for FULL on the "System" right. PARTIAL, any other result or
     * an SQLException all give "false". The value is a String because it is stored as a request
     * attribute and compared with "true".
     */
    private String showAllViews(String sUserName) {
        String showAllViews = "false";
        try {
            int iRes = Authorization.checkRight("System", sUserName, false, false);
            if (iRes == Authorization.FULL) {
                showAllViews = "true";
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return showAllViews;
    }
}
